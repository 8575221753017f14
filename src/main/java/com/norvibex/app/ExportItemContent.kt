/*
 * Renders the export part of a lazy list item by collecting the distinct problems of every chosen
 * id from the current project and showing each one as muted text. It then shows an export action
 * and, only when problems exist, a second action that passes "review" to openScreen. Export is
 * enabled only when busy is false, the queue is inactive, at least one id is chosen and no problem
 * was found, so any single problem blocks export.
 */
package com.norvibex.app

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norvibex.app.data.problemText
import com.norvibex.app.export.ExportState
import com.norvibex.app.model.Project

internal class ExportItemContent(
    private val notify: ManagedActivityResultLauncher<String, Boolean>,
    private val vm: AppViewModel,
    private val chosen: MutableState<List<String>>,
    private val route: MutableState<String>,
    private val history: MutableState<List<String>>,
    private val project: State<Project>,
    private val context: Context,
    private val busy: State<Boolean>,
    private val queue: State<ExportState>
) : @Composable (LazyItemScope) -> Unit {
    private lateinit var problems: List<String>

    private lateinit var export: () -> Unit

    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Problems are recomputed from chosen and project on every recomposition, and distinct
        // drops repeats: two chosen ids that both report the same problem key show it once.
        problems = chosen.value.flatMap { project.value.problems(it) }
            .distinct()
        problems.forEach {
            Text(
                context.problemText(it),
                Modifier.padding(bottom = 6.dp),
                color = Muted,
                fontSize = 13.sp
            )
        }
        val label = stringResource(R.string.export_selected)
        // Keyed on the state holders rather than their current values, so the lambda is rebuilt
        // only when a holder instance changes, not when the chosen list changes.
        export = remember(notify, vm, chosen, route, history) {
            { exportChosen(notify, vm, chosen, route, history) }
        }
        Action(
            label,
            export,
            !busy.value && !queue.value.active && chosen.value.isNotEmpty() && problems.isEmpty()
        )
        // The continue action is gated only on busy, so it stays usable while the export queue is
        // active.
        if (problems.isNotEmpty()) {
            LineAction(
                stringResource(R.string.continue_project),
                remember(route, history) { { openScreen(route, history, "review") } },
                !busy.value
            )
        }
    }
}
