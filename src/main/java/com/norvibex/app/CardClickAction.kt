/*
 * Function-typed click handler that writes the template id into shared style state, then calls
 * openScreen with route, history and "example".
 */
package com.norvibex.app

import androidx.compose.runtime.MutableState
import com.norvibex.app.model.Template

/** Selects the template's style and opens the example screen. */
internal class CardClickAction(
    private val template: Template,
    private val styleId: MutableState<String>,
    private val route: MutableState<String>,
    private val history: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        // The style is written before openScreen runs, not after.
        styleId.value = template.id
        openScreen(route, history, "example")
    }
}
