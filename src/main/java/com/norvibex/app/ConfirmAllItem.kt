/*
 * Shows a confirm-all action row that is disabled while busy and, when vm.confirmAll returns true,
 * calls openScreen with the route, history and "project".
 */
package com.norvibex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

internal class ConfirmAllItem(
    private val vm: AppViewModel,
    private val route: MutableState<String>,
    private val history: MutableState<List<String>>,
    private val busy: State<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        Action(stringResource(R.string.confirm_all), {
            // Navigation runs only on a true result, so on false the route and history are left
            // untouched.
            if (vm.confirmAll()) openScreen(route, history, "project")
        }, !busy.value)
    }
}
