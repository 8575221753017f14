/*
 * Resolves strings against the per-app locale chosen through AppCompat, falling back to the plain
 * context when none is set, and maps fixed problem and queue status messages to localized
 * resources.
 */
package com.norvibex.app.data

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.norvibex.app.R

fun Context.appContextForLanguage(): Context {
    val tags = AppCompatDelegate.getApplicationLocales()
    if (tags.isEmpty) return this
    val configuration = Configuration(resources.configuration)
    configuration.setLocales(LocaleList.forLanguageTags(tags.toLanguageTags()))
    return createConfigurationContext(configuration)
}

fun Context.appText(id: Int, vararg args: Any): String = appContextForLanguage().getString(id, *args)

fun Context.captionLanguage(): String {
    val language = appContextForLanguage().resources.configuration.locales[0].language
    // Only the primary locale's language counts, and anything outside uk, ru and en becomes uk.
    return language.takeIf { it in listOf("uk", "ru", "en") } ?: "uk"
}

fun selectAppLanguage(tag: String) {
    AppCompatDelegate.setApplicationLocales(
        LocaleListCompat.forLanguageTags(if (tag == "system") "" else tag),
    )
}

fun Context.problemText(problem: String): String = appText(when (problem) {
    "Подтвердите марку, модель и сведения об автомобиле" -> R.string.need_vehicle
    "Проверьте подписи и тип каждого фото" -> R.string.need_review
    "Обведите автомобиль хотя бы на одном общем плане" -> R.string.need_cutout
    "Добавьте фотографии" -> R.string.need_photos
    else -> R.string.export_failed
})

fun Context.queueText(status: String): String = appText(when (status) {
    "Проверка" -> R.string.q_check
    "Сохранение" -> R.string.q_save
    "Монтаж" -> R.string.q_render
    "Готово" -> R.string.q_done
    "Ошибка" -> R.string.q_error
    "Отменён" -> R.string.q_cancelled
    "Прерван" -> R.string.q_interrupted
    else -> R.string.q_wait
})
