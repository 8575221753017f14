/*
 * Answers whether this device has an AVC encoder for portrait 1080x1920 at a given frame rate.
 * Only 30, 60 or 120 reach the codec scan; any other value returns false at once.
 */
package com.norvibex.app.export

import android.media.MediaCodecList
import android.media.MediaFormat

internal object VideoCapabilities {
    // True when some AVC encoder can produce 1080x1920 video at the given frame rate.
    fun supports(fps: Int): Boolean =
        fps in setOf(30, 60, 120) && runCatching {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { codec ->
                codec.isEncoder &&
                    codec.supportedTypes.any { MediaFormat.MIMETYPE_VIDEO_AVC.equals(it, ignoreCase = true) } &&
                    runCatching {
                        codec.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).videoCapabilities
                            .areSizeAndRateSupported(1080, 1920, fps.toDouble())
                    }.getOrDefault(false)
            }
        }.getOrDefault(false)
}
