/*
 * Draws one project as a row: a rounded thumbnail of its first photo, a text column with title,
 * photo count and status, and a delete button. Tapping delete only writes the project id into
 * deleteTarget and does nothing else here. busy and the export queue state are read on each
 * recomposition to enable or disable that button.
 */
package com.norvibex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norvibex.app.export.ExportState
import com.norvibex.app.model.Project

@Composable
fun ColumnScope.ProjectCardContent(
    project: Project,
    deleteTarget: MutableState<String>,
    busy: State<Boolean>,
    queue: State<ExportState>
) {
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A project with no photos gets no thumbnail, so the text column starts at the row's left
        // edge, after its 16dp start padding.
        project.photos.firstOrNull()?.let {
            PhotoThumbnail(
                it,
                Modifier.size(88.dp).clip(RoundedCornerShape(12.dp))
            )
        }
        // weight(1f) gives the text all the width left over by the thumbnail and delete button.
        Column(
            Modifier.weight(1f).padding(start = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A blank or whitespace-only title falls back to the untitled string.
            Text(
                text = project.vehicle.title.ifBlank { stringResource(R.string.untitled) },
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The count covers every photo, including the one shown as the thumbnail.
            Text(
                stringResource(R.string.photo_count, project.photos.size),
                color = Muted,
                fontSize = 12.sp
            )
            // Shows the draft label when there are no outputs; otherwise it counts distinct
            // styles, so outputs in styles A, A and B show 2.
            Text(
                if (project.outputs.isEmpty()) {
                    stringResource(R.string.draft)
                } else {
                    stringResource(
                        R.string.completed_count,
                        project.outputs.map { it.style }.distinct().size
                    )
                },
                color = lime,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 7.dp)
            )
        }

        // Deleting is blocked while busy or while this project is being exported
        IconButton(
            onClick = { deleteTarget.value = project.id },
            enabled = !busy.value && (!queue.value.active || queue.value.projectId != project.id)
        ) {
            Icon(
                Icons.Default.Delete,
                contentDescription = stringResource(R.string.delete),
                tint = Color.Black
            )
        }
    }
}
