/*
 * Decodes a photo's source for the editor through SafeImages, returning null instead of throwing
 * when decoding fails.
 */
package com.norvibex.app

import android.content.Context
import android.graphics.Bitmap

import com.norvibex.app.data.SafeImages
import com.norvibex.app.model.Photo

internal fun decodeEditorImage(context: Context, photo: Photo): Bitmap? {
    // Passes 1280 where the thumbnail path passes 640.
    return runCatching { SafeImages.decode(context, photo.source, 1280) }.getOrNull()
}
