/*
 * Tears down the preview when its effect leaves composition: it closes the renderer on the render
 * thread, stops that executor and releases the player.
 */
package com.norvibex.app

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult

import com.norvibex.app.render.SceneRenderer

import java.util.concurrent.ExecutorService

internal class PreviewDisposer(
    private val renderThread: ExecutorService,
    private val renderer: SceneRenderer,
    private val player: MediaPlayer
) : DisposableEffectResult {
    override fun dispose() {
        // Queued before shutdown, so close still runs after any already submitted render tasks, on
        // their same thread.
        renderThread.execute {
            renderer.close()
        }
        renderThread.shutdown()
        // Runs on the calling thread, possibly before close.
        runCatching { player.release() }
    }
}
