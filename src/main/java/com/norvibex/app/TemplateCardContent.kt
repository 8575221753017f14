/*
 * Draws one template card row with a checkbox that toggles the template in the chosen list, the
 * template name above a selected or select status line, and an outlined button that runs
 * CardClickAction with the style id, route and history holders. The checkbox is disabled while the
 * export queue is active or busy is set. The button is enabled only when busy is false and the
 * project has at least one included photo. Both callbacks are remembered, keyed on the holders and
 * the template they capture, so recomposition reuses them until one of those changes. Each invoke
 * reassigns the fields, which therefore hold only the values from the latest composition.
 */
package com.norvibex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norvibex.app.export.ExportState
import com.norvibex.app.model.Project
import com.norvibex.app.model.Template

internal class TemplateCardContent(
    private val selected: Boolean,
    private val chosen: MutableState<List<String>>,
    private val template: Template,
    private val styleId: MutableState<String>,
    private val route: MutableState<String>,
    private val history: MutableState<List<String>>,
    private val queue: State<ExportState>,
    private val busy: State<Boolean>,
    private val project: State<Project>
) : @Composable (ColumnScope) -> Unit {
    private lateinit var onCheckedChange: (Boolean) -> Unit

    private var enabled: Boolean = false

    private lateinit var contentPadding: PaddingValues

    private lateinit var onStyle: () -> Unit

    private var hasIncluded: Boolean = false

    @Composable
    override fun invoke(scope: ColumnScope) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // ChosenToggleAction receives the template and the chosen holder, and the remember
            // keys on both, so a card shown for a different template gets a fresh callback.
            onCheckedChange = remember(chosen, template) { ChosenToggleAction(template, chosen) }
            // Selection is locked while the queue reports active or busy is true.
            enabled = !queue.value.active && !busy.value
            Checkbox(
                checked = selected,
                onCheckedChange = onCheckedChange,
                enabled = enabled
            )
            Column(
                Modifier
                    .weight(1f)
                    .padding(end = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    template.name, fontSize = 19.sp,
                    fontWeight = FontWeight.Bold
                )
                // The status text and its lime or Muted color follow the constructor's selected
                // flag, not a read of chosen, so they change only when the caller passes a new
                // value.
                Text(
                    stringResource(if (selected) R.string.style_selected else R.string.style_select),
                    color = if (selected) lime else Muted, fontSize = 11.sp
                )
            }
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp)
            // Both conditions must hold: with busy false and three photos of which none is
            // included, the button is disabled, while a single included photo enables it.
            hasIncluded = !busy.value && project.value.photos
                .any { it.included }
            onStyle = remember(styleId, template, route, history) {
                CardClickAction(template, styleId, route, history)
            }
            OutlinedButton(
                onClick = onStyle, enabled = hasIncluded,
                contentPadding = contentPadding,
                content = exampleLabel
            )
        }
    }
}
