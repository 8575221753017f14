/*
 * Loads a template's mixed audio into a MediaPlayer and prepares it synchronously, reporting any
 * failure as a localized message in shared error state.
 */
package com.norvibex.app

import android.content.Context
import android.media.MediaPlayer

import androidx.compose.runtime.MutableState

import com.norvibex.app.data.Repository
import com.norvibex.app.data.appText
import com.norvibex.app.model.Template

internal fun prepareTemplateAudio(
    player: MediaPlayer,
    repository: Repository,
    template: Template,
    context: Context,
    errorState: MutableState<String>
) {
    // setDataSource must run before prepare, and an exception from either step skips the rest and
    // marks the whole attempt failed.
    val failed = runCatching {
        player.setDataSource(
            repository.assetFile("audio/${template.id}_final_mix.wav")
                .absolutePath
        )
        player.prepare()
    }.isFailure
    // On success errorState is left untouched, so an earlier message stays.
    if (failed) {
        errorState.value =
            context.appText(
                R.string.media_missing
            )
    }
}
