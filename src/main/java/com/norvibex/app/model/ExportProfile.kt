/*
 * Derives frame count, duration, bitrate and a storage requirement for exporting a template at a
 * given frame rate.
 */
package com.norvibex.app.model

data class ExportProfile(
    val fps: Int,
    val frames: Int,
    val durationUs: Long,
    val bitrate: Int,
    val requiredSpace: Long
) {
    companion object {
        fun create(template: Template, fps: Int): ExportProfile {
            val frames = template.frameCount(fps)
            // Any fps other than 30 or 60 gets 32 Mbps.
            val bitrate = when(fps){30->12_000_000;60->20_000_000;else->32_000_000}
            // Video plus audio bitrate over the template duration, in bytes.
            val encodedBytes = (template.duration*(256_000+bitrate)/8).toLong()
            // Space is twice the encoded size plus 64 MiB, never below 350 MiB.
            return ExportProfile(fps = fps, frames = frames,
                durationUs = frames * 1_000_000L / fps, bitrate = bitrate,
                requiredSpace = (2 * encodedBytes + 64L*1024*1024).coerceAtLeast(350L*1024*1024)
            )
        }
    }
}
