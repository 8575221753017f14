/*
 * Click callback that picks a template as the selected style and navigates to the preview route,
 * recording it in history.
 */
package com.norvibex.app

import androidx.compose.runtime.MutableState

import com.norvibex.app.model.Template

internal class OpenPreviewAction(
    private val template: Template,
    private val selectedStyleId: MutableState<String>,
    private val route: MutableState<String>,
    private val history: MutableState<List<String>>
) : () -> Unit {
    override operator fun invoke() {
        selectedStyleId.value = template.id
        route.value = "preview"
        // route is read after being set, so "preview" is what gets appended.
        history.value = history.value + route.value
    }
}
