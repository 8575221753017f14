/*
 * Draws one photo as a row with a clipped thumbnail, a text column of title, topic and status
 * lines, and an edit button. Content extends ColumnScope, so it has to be called inside a Column.
 * Pressing the button writes this photo into the shared editor state. The busy flag disables only
 * that button; the text stays readable.
 */
package com.norvibex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvibex.app.model.Photo

internal class PhotoCardContent(
    private val photo: Photo,
    private val editor: MutableState<Photo?>,
    private val busy: State<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PhotoThumbnail(
                photo,
                Modifier
                    .size(86.dp)
                    .clip(RoundedCornerShape(10.dp))
            )
            // weight(1f) gives the text column whatever width remains after the fixed 86 dp
            // thumbnail and the icon button.
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(photo.title, fontWeight = FontWeight.SemiBold)
                Text(photo.topic, color = Muted, fontSize = 11.sp)
                // This line depends only on benefitRequiresConfirmation, so it can appear
                // alongside any of the three status labels below.
                if (photo.benefitRequiresConfirmation) {
                    Text(
                        stringResource(R.string.feature_confirm),
                        color = lime,
                        fontSize = 11.sp
                    )
                }
                // The branches are checked in order. An excluded photo shows excluded even if it
                // is confirmed, an included and confirmed photo shows verified, and any other
                // included photo shows needs review.
                Text(
                    stringResource(
                        if (!photo.included) R.string.excluded
                        else if (photo.confirmed) R.string.verified
                        else R.string.needs_review
                    ),
                    color = lime,
                    fontSize = 11.sp
                )
                if (photo.uncertainty.isNotEmpty()) {
                    // The [REVIEW] marker is hidden and the rest is joined with a middle dot, so
                    // ["blur", "[REVIEW]", "glare"] shows "blur · glare". A list holding only the
                    // marker still passes the emptiness check above and renders an empty Text.
                    val shown = photo.uncertainty
                        .filterNot { it == "[REVIEW]" }
                        .joinToString(" · ")
                    Text(shown, color = Muted, fontSize = 11.sp, maxLines = 3)
                }
            }
            OutlinedIconButton(
                onClick = {
                    editor.value = photo
                },
                enabled = !busy.value
            ) {
                Icon(Icons.Default.Edit, contentDescription = null)
            }
        }
    }
}
