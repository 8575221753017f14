/*
 * Runs one local video export with Media3 Transformer and suspends until the output file is
 * written or the export fails. export checks the project, builds a composition in which a canvas
 * overlay driven by SceneRenderer paints every frame over a still image, with a separate
 * audio-only sequence beside it, and then bridges the Transformer listener callbacks into a
 * suspended coroutine. While the export runs, a child coroutine polls progress and passes it to
 * the caller. When export returns, throws or is cancelled, the finally block stops polling,
 * cancels the transformer and closes the renderer.
 */
package com.norvibex.app.export

import android.content.Context
import android.graphics.Canvas
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.CanvasOverlay
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.TextureOverlay
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import com.norvibex.app.data.Repository
import com.norvibex.app.model.ExportProfile
import com.norvibex.app.model.Project
import com.norvibex.app.model.Template
import com.norvibex.app.render.SceneRenderer
import com.google.common.collect.ImmutableList
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.ceil
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class LocalExporter(private val context: Context) {

    suspend fun export(
        project: Project,
        template: Template,
        file: File,
        progress: (Int) -> Unit
    ): ExportResult = coroutineScope {
        // Fails with an IllegalArgumentException whose message joins every reported problem with
        // ". ", before any renderer, file or encoder is created.
        require(project.problems(template.id).isEmpty()) { project.problems(template.id).joinToString(". ") }
        if (!VideoCapabilities.supports(project.fps)) throw UnsupportedFrameRate()

        val profile = ExportProfile.create(template, project.fps)
        val repository = Repository(context)
        val renderer = SceneRenderer(context, project, template)
        // The overlay paints each output frame on a 1080×1920 canvas and owns the renderer's
        // lifetime.
        val overlay = object : CanvasOverlay(false) {
            init {
                setCanvasSize(
                    1080,
                    1920
                )
            }

            override fun onDraw(canvas: Canvas, presentationTimeUs: Long) {
                // The timestamp is converted from microseconds to seconds, so 2_500_000 µs becomes
                // 2.5.
                renderer.draw(canvas, presentationTimeUs / 1_000_000.0)
            }

            // The finally block closes the renderer even if the base release throws.
            override fun release() {
                try {
                    super.release()
                } finally {
                    renderer.close()
                }
            }
        }

        // The overlay draws every frame over a still image that lasts the whole output.
        val image = MediaItem.Builder()
            .setUri(Uri.fromFile(repository.assetFile("black.png")))
            .setImageDurationMs(ceil(profile.durationUs / 1000.0).toLong())
            .build()
        // ceil on the image duration keeps it from being shorter than the exact duration:
        // 15_000_500 µs becomes 15000.5 ms, rounded up to 15001 ms. Audio is removed here so only
        // the audio sequence contributes sound.
        val video = EditedMediaItem.Builder(image)
            .setFrameRate(profile.fps)
            .setDurationUs(profile.durationUs)
            .setRemoveAudio(true)
            .setEffects(
                Effects(
                    emptyList(),
                    listOf(OverlayEffect(ImmutableList.of<TextureOverlay>(overlay)))
                )
            )
            .build()
        // The mix is chosen by template id, and its video track is dropped.
        val audio = EditedMediaItem.Builder(
            MediaItem.fromUri(Uri.fromFile(repository.assetFile("audio/${template.id}_final_mix.wav")))
        ).setRemoveVideo(true).build()
        // The two sequences play in parallel and are muxed into one output.
        val composition = Composition.Builder(
            EditedMediaItemSequence.Builder(video).build(),
            EditedMediaItemSequence.Builder(audio).build()
        ).build()

        // With fallback off, an encoder that cannot meet the requested format fails the export
        // instead of quietly using other settings. Audio is requested at 256 kbps.
        val encoderFactory = DefaultEncoderFactory.Builder(context)
            .setEnableFallback(false)
            .setRequestedVideoEncoderSettings(
                VideoEncoderSettings.Builder().setBitrate(profile.bitrate).build()
            )
            .setRequestedAudioEncoderSettings(
                AudioEncoderSettings.Builder().setBitrate(256_000).build()
            )
            .build()

        // Both are held outside the suspension so the finally block can stop them whichever way
        // the export ends.
        var transformer: Transformer? = null
        var progressJob: Job? = null
        try {
            suspendCancellableCoroutine<ExportResult> { continuation ->
                val listener = object : Transformer.Listener {
                    override fun onCompleted(
                        composition: Composition,
                        result: ExportResult
                    ) {
                        // The isActive check stops a second resume if the coroutine was already
                        // cancelled or already failed from start.
                        if (continuation.isActive) continuation.resume(result)
                    }

                    override fun onError(
                        composition: Composition,
                        result: ExportResult,
                        exception: ExportException
                    ) {
                        if (continuation.isActive) {
                            continuation.resumeWithException(exception)
                        }
                    }
                }
                val tr = Transformer.Builder(context)
                    .setPortraitEncodingEnabled(true)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .setEncoderFactory(encoderFactory)
                    .addListener(listener)
                    .build()
                transformer = tr
                // Cancelling the calling coroutine also cancels the running export.
                continuation.invokeOnCancellation {
                    tr.cancel()
                }
                try {
                    // If start throws, the continuation fails with that exception and the progress
                    // job is never launched.
                    tr.start(composition, file.absolutePath)
                    // The poller is a child of the export scope and reports a percentage every 400
                    // ms, but only when progress is available.
                    progressJob = launch {
                        val holder = ProgressHolder()
                        while (isActive) {
                            if (tr.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                                progress(holder.progress)
                            }
                            delay(400)
                        }
                    }
                } catch (exception: Exception) {
                    if (continuation.isActive) {
                        continuation.resumeWithException(exception)
                    }
                }
            }
        } finally {
            // Cancelling the poller is required: its loop never ends by itself, and coroutineScope
            // would otherwise wait for it forever.
            progressJob?.cancel()
            transformer?.cancel()
            renderer.close()
        }
    }
}
