/*
 * Renders a scrolling Compose form that edits one Photo held in a caller-owned MutableState and
 * hands the finished copy back through callbacks. Each control writes a new copy of the Photo into
 * photoState, and the preview overlay reads it back while drawing. The mode string, shared with
 * the tap handler, decides whether taps set the focal point or add mask points. The checkbox and
 * the Save button delegate to companion functions that take the state explicitly, and only Save
 * calls onSave.
 */
package com.norvibex.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvibex.app.data.captionLanguage
import com.norvibex.app.model.BenefitCopy
import com.norvibex.app.model.Photo
import com.norvibex.app.model.PromoCopy

/**
 * Holds handles to state owned by the caller rather than copies, so edits made here are visible to
 * whoever created the MutableState, and Cancel only invokes onDismiss without undoing them.
 */
internal class PhotoEditorContent(
    private val photoState: MutableState<Photo>,
    private val imageState: State<Bitmap?>,
    private val modeState: MutableState<String>,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val onSave: (Photo) -> Unit,
) {
    @Composable
    fun Content() {
        // This snapshot feeds the values shown in this composition, while the change lambdas below
        // read photoState.value again so each edit builds on the latest Photo.
        val photo = photoState.value
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Text(stringResource(R.string.photo_editor), fontSize = 23.sp)
            // With no bitmap the preview and its tap area are skipped, but the rest of the form is
            // still shown and usable.
            val image = imageState.value
            if (image != null) {
                // Keyed on the photoState instance, so the same handler survives recompositions
                // and is rebuilt only if a different state object is passed in.
                val tapHandler = remember(photoState) {
                    PhotoEditorTapHandler(modeState, photoState)
                }
                // The box takes the bitmap's proportions, so a 4000 by 3000 image gives a ratio of
                // about 1.33. Pointer input is keyed on the current mode and polygon, so input
                // handling restarts when either changes.
                Box(Modifier.fillMaxWidth().aspectRatio(image.width.toFloat() / image.height).pointerInput(modeState.value, photo.polygon, tapHandler)) {
                    Image(image.asImageBitmap(), stringResource(R.string.photo_editor), Modifier.fillMaxSize())
                    Canvas(Modifier.fillMaxSize()) {
                        // Read the state while drawing so the overlay follows the latest edits
                        val current = photoState.value
                        val path = Path()
                        current.polygon.forEachIndexed { index, point ->
                            val x = point.x * size.width
                            val y = point.y * size.height
                            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
                        }
                        // The path is closed only once it has at least three points, so one or two
                        // points draw as an open line or a dot.
                        if (current.polygon.size >= 3) path.close()
                        drawPath(path, lime.copy(alpha = .25f))
                        drawPath(path, lime, style = Stroke(2.dp.toPx()))
                        current.polygon.forEach { point ->
                            drawCircle(lime, 3.dp.toPx(), Offset(point.x * size.width, point.y * size.height))
                        }
                        // The focal point uses the same relative scale and is drawn as a white
                        // ring, not a filled dot.
                        val focal = current.focal
                        drawCircle(Color.White, 7.dp.toPx(), Offset(focal.x * size.width, focal.y * size.height), style = Stroke(2.dp.toPx()))
                    }
                }
            }
            Row {
                // The mode is the plain string "focus" or "mask". Any other value selects neither
                // chip and shows the focus hint.
                FilterChip(modeState.value == "focus", { modeState.value = "focus" }, label = { Text(stringResource(R.string.focus_point)) })
                Spacer(Modifier.width(8.dp))
                FilterChip(modeState.value == "mask", { modeState.value = "mask" }, label = { Text(stringResource(R.string.mask_area)) })
            }
            Text(if (modeState.value == "mask") stringResource(R.string.outline_hint) else stringResource(R.string.focus_hint), fontSize = 12.sp, color = Color.LightGray)
            if (modeState.value == "mask") Row {
                // dropLast on an empty polygon returns an empty list, so Undo is harmless when
                // there are no points.
                OutlinedButton(onClick = { photoState.value = photoState.value.copy(polygon = photoState.value.polygon.dropLast(1)) }, content = { Text(stringResource(R.string.undo_point)) })
                OutlinedButton(onClick = { photoState.value = photoState.value.copy(polygon = emptyList()) }, content = { Text(stringResource(R.string.clear)) })
            }
            if (photo.description.isNotBlank()) {
                Text(stringResource(R.string.analysis_description), fontSize = 12.sp, color = lime)
                Text(photo.description, fontSize = 12.sp, color = Color.LightGray)
            }
            // The leather checkbox appears for the INTERIOR and SEATS categories, or when the
            // benefit feature is in BenefitCopy.materialFeatures.
            val showLeatherConfirm = photo.category in setOf("INTERIOR", "SEATS") || photo.benefitFeature in BenefitCopy.materialFeatures
            if (showLeatherConfirm) Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(photo.leatherConfirmed, { checked -> onLeatherConfirmedChanged(context, photoState, checked) })
                Text(stringResource(R.string.leather_confirmed), fontSize = 12.sp)
            }
            // Typed titles are cut to 48 characters, so a 60-character paste keeps the first 48,
            // and any edit sets headlineEdited.
            OutlinedTextField(photo.title, { photoState.value = photoState.value.copy(title = it.take(48), headlineEdited = true) }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.short_caption)) })
            if (photo.evidence.isNotEmpty()) Text(photo.evidence.joinToString("\n"), fontSize = 12.sp, color = Color.LightGray)
            // Entries equal to "[REVIEW]" are hidden, and the block appears only if another entry
            // remains.
            if (photo.uncertainty.any { it != "[REVIEW]" }) Text(photo.uncertainty.filter { it != "[REVIEW]" }.joinToString("\n"), fontSize = 12.sp, color = lime)
            // The topic is uppercased and then cut to 18 characters, so "rear seats" becomes "REAR
            // SEATS".
            OutlinedTextField(photo.topic, { photoState.value = photoState.value.copy(topic = it.uppercase().take(18)) }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.topic)) }, singleLine = true)
            Row(verticalAlignment = Alignment.CenterVertically) { Switch(photo.included, { photoState.value = photoState.value.copy(included = it) }); Text(stringResource(R.string.include), Modifier.padding(start = 10.dp)) }
            Row(verticalAlignment = Alignment.CenterVertically) { Switch(photo.wide, { photoState.value = photoState.value.copy(wide = it) }); Text(stringResource(R.string.wide), Modifier.padding(start = 10.dp)) }
            Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(photo.fit, { photoState.value = photoState.value.copy(fit = it) }); Text(stringResource(R.string.fit)) }
            Text(stringResource(R.string.check_hint), fontSize = 12.sp, color = Color.Gray)
            // Save stays disabled until both title and topic contain non-blank text, which matches
            // the limits enforced in the fields above.
            Row(content = {
                OutlinedButton(onClick = onDismiss, content = { Text(stringResource(R.string.cancel)) })
                Spacer(Modifier.weight(1f))
                Button(onClick = { onSaveClicked(onSave, photoState) }, enabled = photo.title.isNotBlank() && photo.topic.isNotBlank(), content = { Text(stringResource(R.string.save)) })
            })
        }
    }

    /**
     * These functions read and write the state they are given rather than fields of an instance,
     * so they can be called without building the composable.
     */
    internal companion object {
        /**
         * Unchecking sets benefitRequiresConfirmation, while checking clears it. Both cases regenerate
         * the title for the current category and caption language.
         */
        internal fun onLeatherConfirmedChanged(
            context: Context,
            photoState: MutableState<Photo>,
            checked: Boolean,
        ) {
            // The generated label replaces any title the user typed, and headlineEdited is still
            // set to true.
            val photo = photoState.value
            photoState.value = photo.copy(
                leatherConfirmed = checked,
                title = PromoCopy.label(photo.category, context.captionLanguage(), checked),
                headlineEdited = true,
                benefitRequiresConfirmation = !checked,
            )
        }

        /**
         * photoState itself is left unchanged, and only the adjusted copy is handed to onSave.
         */
        internal fun onSaveClicked(
            onSave: (Photo) -> Unit,
            photoState: MutableState<Photo>,
        ) {
            val photo = photoState.value
            // Saving always marks the photo as confirmed, its cutout as reviewed, and clears benefitRequiresConfirmation, even if
            // the leather box was left unchecked.
            onSave(photo.copy(confirmed = true, benefitRequiresConfirmation = false, cutoutReviewed = photo.hasCutout))
        }
    }
}
