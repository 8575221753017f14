/*
 * Composables that show a photo thumbnail, a scene preview with template audio, and a photo
 * editing dialog. Preview keeps the playback time in state. Each change of that time re-renders a
 * frame on a single-thread dispatcher. While playing, a polling loop copies the MediaPlayer
 * position back into the time, so frames follow the audio. Bitmaps for thumbnails and the editor
 * are decoded on the IO dispatcher through produceState, so nothing is drawn until decoding
 * returns.
 */
package com.norvibex.app

import android.graphics.Bitmap
import android.media.MediaPlayer
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.norvibex.app.data.Repository
import com.norvibex.app.data.appText
import com.norvibex.app.model.Photo
import com.norvibex.app.model.Project
import com.norvibex.app.model.Template
import com.norvibex.app.render.SceneRenderer
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Decoding restarts whenever photo.source changes. While the bitmap is null, a Box with the panel
 * background fills the same modifier, so the layout keeps its size.
 */
@Composable
fun PhotoThumbnail(photo: Photo, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val bitmap by produceState<Bitmap?>(null, photo.source) {
        value = withContext(Dispatchers.IO) { decodeThumbnail(context, photo) }
    }
    bitmap?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = photo.title,
            modifier = modifier,
            contentScale = ContentScale.Crop
        )
    } ?: Box(modifier.background(panel))
}

@Composable
fun Preview(project: Project, template: Template, repository: Repository) {
    val context = LocalContext.current
    // Keying every piece of state on project and template means choosing another one resets the
    // time to 0.85 s, stops playback and clears the frame and error. It also builds a new renderer
    // and player.
    var time by remember(project, template) { mutableDoubleStateOf(.85) }
    var playing by remember(project, template) { mutableStateOf(false) }
    var frame by remember(project, template) { mutableStateOf<Bitmap?>(null) }
    // The MutableState object itself, not just its value, is handed to prepareTemplateAudio, which
    // runs on the IO thread.
    val errorState = remember(project, template) { mutableStateOf("") }
    var error by errorState
    val renderer = remember(project, template) { SceneRenderer(context, project, template) }
    // Keyed on renderer, so each renderer gets its own one-thread executor, and renders for that
    // renderer run one at a time.
    val renderExecutor = remember(renderer) { Executors.newSingleThreadExecutor() }
    val renderDispatcher = remember(renderer) { renderExecutor.asCoroutineDispatcher() }
    val player = remember(project, template) { MediaPlayer() }
    LaunchedEffect(player) {
        withContext(Dispatchers.IO) {
            prepareTemplateAudio(player, repository, template, context, errorState)
        }
    }
    // Whenever renderer or player changes, or Preview leaves the composition, the effect is
    // disposed through PreviewDisposer.
    DisposableEffect(renderer, player) {
        PreviewDisposer(renderExecutor, renderer, player)
    }
    // A new time cancels any render still running and starts another. Cancellation is rethrown so
    // it is not shown as a missing-media error. Any other failure sets the error and stops
    // playback.
    LaunchedEffect(renderer, time) {
        try {
            frame = withContext(renderDispatcher) { renderPreviewBitmap(renderer, time) }
            error = ""
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            error = context.appText(R.string.media_missing)
            playing = false
        }
    }
    LaunchedEffect(playing) {
        if (playing) {
            // Seconds become milliseconds for seekTo, so a time of 1.234 seeks to 1234 ms. If
            // seeking or starting fails, the error is shown and playing is set to false.
            runCatching { player.seekTo((time * 1000).toInt()); player.start() }
                .onFailure { error = context.appText(R.string.media_missing); playing = false }
            // Follow the player position until the template ends or playback stops.
            while (playing) {
                delay(66)
                // About every 66 ms the position is converted back to seconds, so 2500 ms becomes
                // 2.5. The loop ends once time reaches duration minus 0.1 (9.9 for a 10 s
                // template) or the player stops.
                time = runCatching { player.currentPosition / 1000.0 }.getOrDefault(time)
                if (time >= template.duration - .1) playing = false
                else if (!runCatching { player.isPlaying }.getOrDefault(false)) playing = false
            }
        } else {
            // Any switch to not playing lands here, including switches made by errors, the loop or
            // the slider, and pauses the player.
            runCatching { player.pause() }
        }
    }
    Box(
        Modifier.fillMaxWidth().height(430.dp).background(Color.Black, RoundedCornerShape(14.dp)),
        contentAlignment = Alignment.Center
    ) {
        frame?.let {
            Image(
                it.asImageBitmap(),
                template.name,
                Modifier.fillMaxHeight().aspectRatio(9f / 16f)
            )
        }
        if (error.isNotBlank()) {
            Text(
                error,
                Modifier.background(ink).padding(20.dp),
                color = Color(0xFFFFCA80)
            )
        }
    }
    Slider(
        time.toFloat(),
        { playing = false; time = it.toDouble() },
        valueRange = 0f..(template.duration - .01).toFloat()
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        // While an error is shown, the button is disabled.
        OutlinedButton({ playing = !playing }, enabled = error.isBlank()) {
            Text(stringResource(if (playing) R.string.pause else R.string.with_music))
        }
        Spacer(Modifier.width(12.dp))
        // Locale.US keeps a dot as the decimal separator on every device, for example 1.50 /
        // 10.00.
        Text("%.2f / %.2f с".format(Locale.US, time, template.duration), fontSize = 13.sp)
    }
}

@Composable
fun PhotoEditor(original: Photo, onDismiss: () -> Unit, onSave: (Photo) -> Unit) {
    // Edits go into this copy, and it resets whenever original changes. The mode starts as "focus"
    // and is not keyed, so it survives a change of photo.
    val photo = remember(original) { mutableStateOf(original) }
    val mode = remember { mutableStateOf("focus") }
    val context = LocalContext.current
    val source = produceState<Bitmap?>(null, original.source) {
        value = withContext(Dispatchers.IO) { decodeEditorImage(context, original) }
    }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp)) {
            // PhotoEditorContent receives the state holders themselves, so it can read and change
            // the photo, the decoded source and the mode.
            PhotoEditorContent(photo, source, mode, context, onDismiss, onSave).Content()
        }
    }
}
