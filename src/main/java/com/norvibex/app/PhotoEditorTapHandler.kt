package com.norvibex.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.norvibex.app.model.Photo
import com.norvibex.app.model.Point

internal class PhotoEditorTapHandler(
    private val modeState: MutableState<String>,
    private val photoState: MutableState<Photo>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A tap at (540, 960) on a 1080x1920 editor gives (0.5, 0.5).
        detectTapGestures { point ->
            // Tap position relative to the editor size, clamped to 0..1
            val normalized = Point(
                (point.x / size.width).coerceIn(0f, 1f),
                (point.y / size.height).coerceIn(0f, 1f)
            )
            // In mask mode each tap appends a polygon vertex and clears the cutout, so no stale path
            // outlives the edited polygon.
            if (modeState.value == "mask") {
                photoState.value = photoState.value.copy(
                    polygon = photoState.value.polygon + normalized,
                    cutout = null
                )
            } else {
                // Any other mode moves the focal point instead.
                photoState.value = photoState.value.copy(focal = normalized)
            }
        }
    }
}
