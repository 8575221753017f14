/*
 * Checked-change callback that adds or removes one template id in a shared list.
 */
package com.norvibex.app

import androidx.compose.runtime.MutableState

import com.norvibex.app.model.Template

internal class ChosenToggleAction(
    private val template: Template,
    private val chosen: MutableState<List<String>>
) : (Boolean) -> Unit {
    override operator fun invoke(checked: Boolean) {
        // distinct() stops a repeated check from adding the id twice.
        chosen.value = if (checked) (chosen.value + template.id).distinct() else chosen.value - template.id
    }
}
