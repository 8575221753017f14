package com.norvibex.app

import androidx.compose.runtime.MutableState
import com.norvibex.app.model.Template

/** Action executed by the icon button on the template poster. */
internal class ButtonClickAction(
    private val template: Template,
    private val styleId: MutableState<String>,
    private val route: MutableState<String>,
    private val history: MutableState<List<String>>,
) : () -> Unit {
    /**
     * Does the same as CardClickAction: the icon button and the card lead to the same result.
     */
    override fun invoke() {
        styleId.value = template.id
        openScreen(route, history, "example")
    }
}
