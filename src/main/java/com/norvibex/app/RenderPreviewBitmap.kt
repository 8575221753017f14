package com.norvibex.app

import android.graphics.Bitmap
import android.graphics.Canvas

import com.norvibex.app.render.SceneRenderer

/**
 * Allocates a new 360 by 640 ARGB_8888 bitmap on every call and has the renderer draw into it,
 * passing t through.
 */
internal fun renderPreviewBitmap(renderer: SceneRenderer, t: Double): Bitmap {
    return Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888).apply {
        renderer.draw(
            Canvas(this),
            t
        )
    }
}
