package com.norvibex.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.norvibex.app.model.RasterSizing
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

object SafeImages {
    // "asset:" sources are read from the app assets, anything else is a file path.
    private fun input(source: String, context: Context): InputStream = if (source.startsWith("asset:")) context.assets.open(source.removePrefix("asset:")) else FileInputStream(File(source))

    /**
     * Decodes in two passes so a large image is subsampled while decoding instead of being loaded
     * at full size first.
     */
    fun decode(context: Context, source: String, maxEdge: Int): Bitmap {
        // First pass reads only the image dimensions to choose a sample size.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        input(source, context).use { BitmapFactory.decodeStream(it, null, bounds) }
        // A new stream is opened because the bounds pass has already consumed the first one.
        val options = BitmapFactory.Options().apply {
            inSampleSize = RasterSizing.sampleSize(bounds.outWidth, bounds.outHeight, maxEdge)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // Throws IllegalStateException when the full decode returns null.
        return checkNotNull(input(source, context).use { BitmapFactory.decodeStream(it, null, options) }) { "Image decoding failed" }
    }
}
