/*
 * Turns a style's name, status and progress into one display line.
 */
package com.norvibex.app.export

import android.content.Context
import com.norvibex.app.R
import com.norvibex.app.data.appText
import com.norvibex.app.data.queueText

/**
 * Only the rendering status appends progress, so 40 gives a "· 40%" suffix; unknown statuses go
 * through queueText.
 */
internal fun Context.styleStatus(
    name: String,
    status: String,
    progress: Int,
): String = when (status) {
    "Монтаж" -> "${appText(R.string.rendering_style, name)} · $progress%"
    "Сохранение" -> appText(R.string.saving_style, name)
    "Проверка" -> appText(R.string.checking_style, name)
    else -> "$name · ${queueText(status)}"
}
