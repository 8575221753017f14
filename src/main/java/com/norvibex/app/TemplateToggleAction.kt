/*
 * Click callback that flips one template in the chosen list, doing nothing during an active export
 * or while busy.
 */
package com.norvibex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.norvibex.app.export.ExportState
import com.norvibex.app.model.Template

internal class TemplateToggleAction(
    private val selected: Boolean,
    private val template: Template,
    private val queue: State<ExportState>,
    private val busy: State<Boolean>,
    private val chosen: MutableState<List<String>>
) : () -> Unit {
    override operator fun invoke() {
        if (!queue.value.active && !busy.value) {
            // The direction comes from selected, which is fixed when the action is built, not from
            // the list's current contents.
            chosen.value = if (selected) chosen.value - template.id else chosen.value + template.id
        }
    }
}
