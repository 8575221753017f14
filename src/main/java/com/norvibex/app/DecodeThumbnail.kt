/*
 * Decodes a photo's source as a thumbnail through SafeImages; any exception becomes a null result.
 */
package com.norvibex.app

import android.content.Context
import android.graphics.Bitmap

import com.norvibex.app.data.SafeImages
import com.norvibex.app.model.Photo

internal fun decodeThumbnail(context: Context, photo: Photo): Bitmap? {
    return runCatching { SafeImages.decode(context, photo.source, 640) }.getOrNull()
}
