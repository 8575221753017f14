/*
 * Draws the project header inside a lazy list item: a heading with the vehicle title and photo
 * count, then a wide thumbnail of the first photo. Every value is read from projectState.value, so
 * the header recomposes when the project changes.
 */
package com.norvibex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norvibex.app.model.Project

internal class ProjectHeaderItem(
    private val projectState: State<Project>
) {
    @Composable
    fun LazyItemScope.Content() {
        Heading(
            projectState.value.vehicle.title.ifBlank { stringResource(R.string.untitled) },
            stringResource(R.string.photo_count, projectState.value.photos.size)
        )
        // When the project has no photos, no thumbnail is drawn and only the heading remains.
        projectState.value.photos.firstOrNull()?.let { photo ->
            PhotoThumbnail(photo, Modifier.fillMaxWidth().height(190.dp).clip(RoundedCornerShape(20.dp)))
        }
    }
}
