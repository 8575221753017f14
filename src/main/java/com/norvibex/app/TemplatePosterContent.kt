/*
 * Draws a template card's poster as a composable function object: an asset image, a gradient
 * overlay of the same height, and a bottom row with the name, an example label and an icon button.
 * Clicking the button runs a ButtonClickAction built from the same template and shared
 * MutableState objects this class receives.
 */
package com.norvibex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvibex.app.model.Template

/** Template card content: poster with title and action button. */
internal class TemplatePosterContent(
    private val template: Template,
    private val styleId: MutableState<String>,
    private val route: MutableState<String>,
    private val history: MutableState<List<String>>,
) : @Composable (ColumnScope) -> Unit {
    /** Renders the hero image overlay and selection action. */
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Children stack in declaration order, so the gradient Box is drawn over the poster.
        Box(contentAlignment = Alignment.TopStart) {
            // The image path comes from the template id, e.g. id "neon" gives examples/neon.jpg.
            AssetPoster(
                path = "examples/${template.id}.jpg",
                modifier = Modifier.fillMaxWidth().height(210.dp),
            )
            // Matches the poster's 210 dp height so the gradient, fading from transparent to ink
            // toward the bottom, covers it exactly.
            Box(
                modifier = Modifier.fillMaxWidth().height(210.dp)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, ink))),
                contentAlignment = Alignment.BottomStart,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the text column the width left over after the button.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            template.name,
                            fontWeight = FontWeight.Bold,
                            fontSize = 25.sp,
                        )
                        // Localized label plus a fixed suffix, shown as "<label> · 9:16".
                        Text(
                            stringResource(R.string.template_example) + " · 9:16",
                            color = lime,
                            fontSize = 12.sp
                        )
                    }
                    FilledIconButton(
                        onClick = remember(styleId, template, route, history) {
                            // remember, keyed on all four inputs, keeps the same onClick instance
                            // across recompositions and builds a new one only when one of them
                            // changes.
                            ButtonClickAction(template, styleId, route, history)
                        },
                        content = exampleIcon,
                    )
                }
            }
        }
    }
}
