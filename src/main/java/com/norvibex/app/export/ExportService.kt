package com.norvibex.app.export

import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import com.norvibex.app.model.Template
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// Checks the exported MP4's tracks and video timestamps and returns a report.
fun inspect(file: File, template: Template, fps: Int = 60): JSONObject {
    val extractor = MediaExtractor()
    try {
        extractor.setDataSource(file.absolutePath)
        var videoTrack = -1
        var audioTrack = -1
        val formats = JSONArray()

        repeat(extractor.trackCount) { index ->
            val format = extractor.getTrackFormat(index)
            val mime = format.getString(MediaFormat.KEY_MIME).orEmpty()
            if (mime.startsWith("video/")) {
                videoTrack = index
                require(mime == MediaFormat.MIMETYPE_VIDEO_AVC)
                require(
                    format.getInteger(MediaFormat.KEY_WIDTH) == 1080 &&
                        format.getInteger(MediaFormat.KEY_HEIGHT) == 1920
                )
            }
            if (mime.startsWith("audio/")) {
                audioTrack = index
                require(mime == MediaFormat.MIMETYPE_AUDIO_AAC)
                require(
                    format.getInteger(MediaFormat.KEY_SAMPLE_RATE) == 48_000 &&
                        format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 2
                )
            }
            formats.put(format.toString())
        }
        // With several tracks of one kind, the last one checked is used.
        require(videoTrack >= 0 && audioTrack >= 0) { "MP4 должен содержать видео и музыку" }

        extractor.selectTrack(videoTrack)
        var frameCount = 0
        var firstPts = 0L
        // Starts below zero so a first timestamp of 0 passes the increasing check.
        var previousPts = -1L
        var finalPts = -1L
        while (extractor.sampleTime >= 0) {
            val pts = extractor.sampleTime
            // Timestamps must strictly increase.
            require(pts > previousPts)
            if (frameCount == 0) firstPts = pts
            previousPts = pts
            finalPts = pts
            frameCount += 1
            if (!extractor.advance()) break
        }

        require(frameCount == template.frameCount(fps)) { "Unexpected frame count" }
        // Spans from the first to the last frame, so frames minus one intervals: 600 frames at 60
        // fps give 599 * 1_000_000 / 60 = 9_983_333 µs.
        val expectedSpanUs = (frameCount - 1) * 1_000_000L / fps
        val actualSpanUs = finalPts - firstPts
        // Allows under 2 ms of drift across the whole clip.
        require(kotlin.math.abs(actualSpanUs - expectedSpanUs) < 2_000L) { "Unexpected frame rate" }

        return JSONObject()
            .put("validation", "track-and-timestamp-check")
            .put("fps", fps)
            .put("frames", frameCount)
            .put("firstPtsUs", firstPts)
            .put("lastPtsUs", finalPts)
            .put("formats", formats)
            .put("bytes", file.length())
            .put("device", Build.MODEL)
    } finally {
        // Runs even when a require fails, so the extractor is always released.
        extractor.release()
    }
}
