/*
 * Draws every screen of the app as one Compose tree. NorviBexApp keeps the current route and a
 * history list, and a when on the route fills a single LazyColumn through screen builders written
 * as LazyListScope extensions. Project, busy, message and progress state come from AppViewModel
 * flows, and the export queue comes from QueueState.state. Builders receive State and MutableState
 * holders rather than plain values, so the items they add read and change the shared values when
 * they are composed. Navigation goes through openScreen, which appends to the history, and back
 * pops it; the photo editor and delete dialog are layered over the list while their holders are
 * set.
 */
package com.norvibex.app

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvibex.app.data.AnalysisDiagnostics
import com.norvibex.app.data.SafeImages
import com.norvibex.app.data.appText
import com.norvibex.app.data.selectAppLanguage
import com.norvibex.app.export.ExportState
import com.norvibex.app.export.QueueState
import com.norvibex.app.export.styleStatus
import com.norvibex.app.model.Photo
import com.norvibex.app.model.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shared palette: ink is the background, panel fills cards, the message banner and image
 * placeholders, lime is the primary accent, and Muted colours secondary text.
 */
val ink = Color(0xFF0E1013)
val panel = Color(0xFF1F242B)
val lime = Color(0xFFC8F031)
val Muted = Color(0xFF9EA6AF)

/** The whole app: one route string with its history, where back pops the last entry. */
@Composable
fun NorviBexApp(vm: AppViewModel = viewModel()) {
    // The route picks which screen builder fills the list; "home" and any value not matched below
    // show the garage.
    val route = remember { mutableStateOf("home") }
    // The last history entry always equals route, because openScreen and back update both
    // together; starting with "home" leaves at least one entry after any back.
    val history = remember { mutableStateOf(listOf("home")) }
    // Template ids picked for export, read and changed by the example and styles screens.
    val chosen = remember { mutableStateOf(listOf<String>()) }
    // Id of the template shown on the example and preview routes; when no template has this id,
    // those routes add no items.
    val styleId = remember { mutableStateOf("") }
    // Photo open in PhotoEditor; null keeps the editor hidden.
    val editor = remember { mutableStateOf<Photo?>(null) }
    // Id of the project awaiting delete confirmation; blank means no dialog.
    val deleteTarget = remember { mutableStateOf("") }
    // Kept as a State rather than read through by, so the screen builders can read the current
    // project inside their item lambdas.
    val project = vm.project.collectAsState()
    val projects by vm.projects.collectAsState()
    val busy = vm.busy.collectAsState()
    val queue = QueueState.state.collectAsState()
    val message by vm.message.collectAsState()
    val progress by vm.progress.collectAsState()
    val context = LocalContext.current
    // The result is ignored: exportChosen goes on with the export whether or not the notification
    // permission is granted.
    val notify = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Picked image URIs go straight to vm.import; a cancelled picker yields an empty list.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { vm.import(it) }
    // Drops the last history entry and shows the one before it; this needs at least two entries,
    // which holds because BackHandler and the back icon are active only then.
    val back = { history.value = history.value.dropLast(1); route.value = history.value.last() }
    // With a single entry left, back is not intercepted and falls through to the activity's
    // default handling.
    BackHandler(history.value.size > 1, back)
    // Dark scheme built from the shared palette, so Material components take lime for primary
    // actions and panel for surfaces.
    MaterialTheme(darkColorScheme(primary = lime, onPrimary = Color.Black, background = ink, surface = panel, onSurface = Color.White, surfaceVariant = panel, onSurfaceVariant = Color.White)) {
        Surface(Modifier.fillMaxSize(), color = ink, contentColor = Color.White) {
            Column {
                if (history.value.size > 1) IconButton(back) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                }
                // A non-blank view-model message shows as a banner until it is closed, which
                // clears the message in the view model.
                if (message.isNotBlank()) Row(Modifier.fillMaxWidth().background(panel).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(message, Modifier.weight(1f))
                    TextButton({ vm.message.value = "" }) { Text(stringResource(R.string.close_message)) }
                }
                // Any progress text shows an indeterminate bar with the text beneath it.
                if (progress.isNotBlank()) {
                    LinearProgressIndicator(Modifier.fillMaxWidth(), color = lime)
                    Text(progress, Modifier.padding(12.dp), color = Muted)
                }
                // Looked up on every recomposition from styleId; null when no template has that
                // id.
                val selectedTemplate = vm.templates.firstOrNull { it.id == styleId.value }
                LazyColumn(contentPadding = PaddingValues(16.dp)) {
                    // Each screen builder adds its own items; routes with no match fall to the
                    // garage branch.
                    when (route.value) {
                        "project" -> projectScreen(vm, project, busy, route, history) { pick.launch("image/*") }
                        "review" -> reviewScreen(vm, project, busy, editor, route, history)
                        "styles" -> stylesScreen(vm, project, busy, queue, chosen, styleId, route, history, notify, context)
                        "example" -> selectedTemplate?.let { template ->
                            item {
                                Heading(template.name, stringResource(R.string.example_reference))
                                AssetPoster("examples/${template.id}.jpg", Modifier.fillMaxWidth().height(420.dp))
                                Action(stringResource(R.string.style_preview), OpenPreviewAction(template, styleId, route, history), true)
                                // Selection is recomputed from chosen on each composition, so the
                                // label follows toggles made on either screen.
                                val selected = template.id in chosen.value
                                // Toggling is disabled while analysis is busy or an export queue
                                // is active.
                                LineAction(stringResource(if (selected) R.string.style_selected else R.string.style_select),
                                    TemplateToggleAction(selected, template, queue, busy, chosen), !busy.value && !queue.value.active)
                            }
                        }
                        "preview" -> selectedTemplate?.let { template ->
                            item { Heading(stringResource(R.string.style_preview), template.name); Preview(project.value, template, vm.repository) }
                        }
                        "queue" -> queueScreen(vm, project, queue, context)
                        "settings" -> settingsScreen(vm, context)
                        else -> {
                            item {
                                Heading(stringResource(R.string.garage), stringResource(R.string.garage_lead))
                                // A fresh Project replaces the current one before navigating, so
                                // the project screen opens with the choose-photos hint.
                                Action(stringResource(R.string.new_project), { vm.project.value = Project(); openScreen(route, history, "project") }, !busy.value)
                                Text(stringResource(R.string.your_projects), Modifier.padding(top = 16.dp), fontSize = 20.sp)
                                // With no projects a hint shows, and the items call below adds
                                // nothing.
                                if (projects.isEmpty()) Text(stringResource(R.string.no_projects), color = Muted)
                            }
                            // Cards are keyed by project id so each keeps its identity when the
                            // order changes; ids must be unique, because lazy lists reject
                            // duplicate keys.
                            items(projects.sortedWith(ProjectsNewestFirst()), { it.id }) { p ->
                                Card({ vm.openProject(p.id); openScreen(route, history, "project") }, Modifier.fillMaxWidth().padding(vertical = 6.dp), colors = CardDefaults.cardColors(panel)) {
                                    ProjectCardContent(p, deleteTarget, busy, queue)
                                }
                            }
                            item {
                                Heading(stringResource(R.string.test_projects), stringResource(R.string.test_hint))
                                // One test-project button for each distinct name under the demo
                                // assets folder, none when the folder is missing; tapping one
                                // loads that demo as the current project.
                                context.assets.list("demo").orEmpty().map { it.substringBefore('/') }.distinct().forEach { name ->
                                    LineAction(name, { vm.setProject(vm.repository.demo(name)); openScreen(route, history, "project") }, !busy.value)
                                }
                                Spacer(Modifier.height(16.dp))
                                LineAction(stringResource(R.string.videos), { openScreen(route, history, "queue") }, true)
                                LineAction(stringResource(R.string.settings), { openScreen(route, history, "settings") }, true)
                            }
                        }
                    }
                }
            }
            // Drawn after the Column inside the Surface, so the editor layers over the list;
            // saving passes the edited photo to vm.updatePhoto and then closes the editor.
            editor.value?.let { photo -> PhotoEditor(photo, { editor.value = null }, { vm.updatePhoto(it); editor.value = null }) }
            // Confirm deletes the pending project and clears deleteTarget; dismissing or
            // cancelling only clears it.
            if (deleteTarget.value.isNotBlank()) AlertDialog(
                onDismissRequest = { deleteTarget.value = "" },
                confirmButton = { TextButton({ vm.deleteProject(deleteTarget.value); deleteTarget.value = "" }) { Text(stringResource(R.string.delete_action)) } },
                dismissButton = { TextButton({ deleteTarget.value = "" }) { Text(stringResource(R.string.cancel)) } },
                title = { Text(stringResource(R.string.delete_project)) },
                text = { Text(stringResource(R.string.delete_project_hint)) },
            )
        }
    }
}

/**
 * Project screen: with no photos it offers only photo picking; otherwise it offers analysis,
 * cutout retry and the way on to review and styles, each disabled while busy.
 */
private fun LazyListScope.projectScreen(vm: AppViewModel, project: State<Project>, busy: State<Boolean>, route: MutableState<String>, history: MutableState<List<String>>, choose: () -> Unit) {
    item(content = { with(ProjectHeaderItem(project)) { Content() } })
    item {
        // Returning early keeps analysis and navigation actions away from a project that has no
        // photos.
        if (project.value.photos.isEmpty()) {
            Text(stringResource(R.string.new_hint), Modifier.padding(vertical = 8.dp))
            Text(stringResource(R.string.photo_hint), color = Muted, fontSize = 13.sp)
            Action(stringResource(R.string.choose_photos), choose, !busy.value)
            return@item
        }
        // Cancel appears only while busy and stays enabled, the one action in this item usable
        // during analysis.
        if (busy.value) LineAction(stringResource(R.string.analysis_cancel), vm::cancelAnalysis, true)
        Text(stringResource(R.string.personal_ai_disclosure), Modifier.padding(vertical = 8.dp), color = Muted, fontSize = 12.sp)
        // A blank brand means nothing has been recognised yet, so the label offers recognition;
        // otherwise the same analyze call runs again.
        Action(stringResource(if (project.value.vehicle.brand.isBlank()) R.string.recognize else R.string.analyze_again), vm::analyze, !busy.value)
        LineAction(stringResource(R.string.retry_cutouts), vm::retryCutouts, !busy.value)
        Action(stringResource(R.string.review), { openScreen(route, history, "review") }, !busy.value)
        Action(stringResource(R.string.choose_styles), { openScreen(route, history, "styles") }, !busy.value)
    }
}

/**
 * Review screen: editable vehicle fields, then one card per photo, then a confirm-all item at the
 * end.
 */
private fun LazyListScope.reviewScreen(vm: AppViewModel, project: State<Project>, busy: State<Boolean>, editor: MutableState<Photo?>, route: MutableState<String>, history: MutableState<List<String>>) {
    item {
        val vehicle = project.value.vehicle
        Heading(stringResource(R.string.check_vehicle), vehicle.spec)
        // Every edit writes a copy of the project with confirmed reset to false, so any change has
        // to be confirmed again.
        OutlinedTextField(vehicle.brand, { vm.setProject(project.value.copy(vehicle = vehicle.copy(brand = it, confirmed = false))) }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.brand)) }, singleLine = true)
        OutlinedTextField(vehicle.model, { vm.setProject(project.value.copy(vehicle = vehicle.copy(model = it, confirmed = false))) }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.model)) }, singleLine = true)
        // Specifications are edited one per line: the text "a\n\nb" becomes ["a", "", "b"], and
        // empty text becomes a single empty entry.
        OutlinedTextField(vehicle.specifications.joinToString("\n"), { vm.setProject(project.value.copy(vehicle = vehicle.copy(specifications = it.split("\n"), confirmed = false))) }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.specifications)) }, placeholder = { Text(stringResource(R.string.spec_hint)) })
    }
    // Photos are keyed by index, so indices must not repeat within a project.
    items(project.value.photos, { it.index }) { photo ->
        Card(Modifier.fillMaxWidth().padding(vertical = 6.dp), colors = CardDefaults.cardColors(panel)) { with(PhotoCardContent(photo, editor, busy)) { Content() } }
    }
    item(content = { with(ConfirmAllItem(vm, route, history, busy)) { Content() } })
}

/**
 * Styles screen: one card per template, holding its poster and selection controls, followed by the
 * export item.
 */
private fun LazyListScope.stylesScreen(vm: AppViewModel, project: State<Project>, busy: State<Boolean>, queue: State<ExportState>, chosen: MutableState<List<String>>, styleId: MutableState<String>, route: MutableState<String>, history: MutableState<List<String>>, notify: ManagedActivityResultLauncher<String, Boolean>, context: Context) {
    item { Heading(stringResource(R.string.choose_styles), stringResource(R.string.templates_hint)) }
    items(vm.templates, { it.id }) { template ->
        Card(Modifier.fillMaxWidth().padding(vertical = 8.dp), colors = CardDefaults.cardColors(panel)) {
            // Each helper returns card content that is invoked here with the Card's column scope
            // as receiver.
            TemplatePosterContent(template, styleId, route, history)(this)
            TemplateCardContent(template.id in chosen.value, chosen, template, styleId, route, history, queue, busy, project)(this)
        }
    }
    item { ExportItemContent(notify, vm, chosen, route, history, project, context, busy, queue)(this) }
}

/**
 * Queue screen: the live status of each queued style, cancel and retry actions, then share buttons
 * for the project's finished videos.
 */
private fun LazyListScope.queueScreen(vm: AppViewModel, project: State<Project>, queue: State<ExportState>, context: Context) {
    item {
        // Collects the queue for as long as this item is composed and hands each state to
        // ExportIdleRefresher; keyed on vm, so it restarts only for a different view model.
        LaunchedEffect(vm) { QueueState.state.collect(ExportIdleRefresher(vm)) }
        Heading(stringResource(R.string.queue), stringResource(R.string.render_hint))
        // Uses a template's name, or the raw style id when no template has that id.
        val name = { style: String -> vm.templates.firstOrNull { it.id == style }?.name ?: style }
        queue.value.entries.forEach { entry ->
            Text(context.styleStatus(name(entry.style), entry.status, entry.progress), Modifier.padding(top = 8.dp))
            if (entry.message.isNotBlank()) Text(entry.message, color = Muted, fontSize = 12.sp)
        }
        // Cancel is enabled only while the queue is active.
        Action(stringResource(R.string.cancel_queue), vm::cancel, queue.value.active)
        // Retry needs an idle queue with at least one entry whose status is not "Готово"; an empty
        // queue leaves it disabled.
        LineAction(stringResource(R.string.retry_queue), vm::retry, !queue.value.active && queue.value.entries.any { it.status != "Готово" })
        Heading(stringResource(R.string.videos), stringResource(R.string.saved_gallery))
        project.value.outputs.forEach { video ->
            LineAction(stringResource(R.string.share) + " · " + name(video.style), {
                // The video URI is sent with a read grant so the receiving app can open it.
                val send = Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.parse(video.uri)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // A chooser is always shown rather than a default share target.
                context.startActivity(Intent.createChooser(send, context.appText(R.string.share)))
            }, true)
        }
    }
}

/**
 * Settings screen: frame rate, language, AI key handling and diagnostics copy, all in a single
 * item.
 */
private fun LazyListScope.settingsScreen(vm: AppViewModel, context: Context) = item {
    val frameRate by vm.frameRate.collectAsState()
    val keyConfigured by vm.keyConfigured.collectAsState()
    // The typed key lives only in this item; it is cleared after a successful save and kept for
    // correction otherwise.
    val key = remember { mutableStateOf("") }
    Heading(stringResource(R.string.settings), stringResource(R.string.local_render))
    Text(stringResource(R.string.fps_hint), Modifier.padding(top = 12.dp))
    Row {
        // All three rates are offered; one missing from vm.supportedFrameRates can still be
        // selected but is labelled as not supported.
        listOf(30, 60, 120).forEach { fps ->
            FilterChip(frameRate == fps, { vm.selectFrameRate(fps) }, { Text(if (fps in vm.supportedFrameRates) "$fps" else "$fps · " + stringResource(R.string.not_supported)) })
            Spacer(Modifier.width(8.dp))
        }
    }
    Text(stringResource(R.string.language_hint), Modifier.padding(top = 12.dp))
    Row {
        // "system" is the tag for following the device language; the other names are written in
        // their own language and are not localised.
        listOf("system" to stringResource(R.string.system_language), "ru" to "Русский", "uk" to "Українська", "en" to "English").forEach { (tag, name) ->
            TextButton({ selectAppLanguage(tag) }) { Text(name) }
        }
    }
    Text(stringResource(R.string.ai_connection), Modifier.padding(top = 12.dp), fontSize = 20.sp)
    // With managed AI the key fields are hidden and only a disclosure is shown.
    if (vm.managedAi) {
        Text(stringResource(R.string.ai_disclosure), color = Muted)
    } else {
        Text(stringResource(if (keyConfigured) R.string.personal_key_configured else R.string.personal_key_absent), color = Muted)
        OutlinedTextField(key.value, { key.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.key)) }, singleLine = true, visualTransformation = PasswordVisualTransformation())
        // Save is enabled for any non-blank text; vm.savePersonalKey decides whether the key is
        // accepted.
        Action(stringResource(R.string.key_save), { if (vm.savePersonalKey(key.value)) key.value = "" }, key.value.isNotBlank())
        // Removal is enabled only while a key is configured.
        LineAction(stringResource(R.string.key_remove), vm::removePersonalKey, keyConfigured)
    }
    LineAction(stringResource(R.string.copy_diagnostics), {
        // Copies AnalysisDiagnostics.report() as plain text and confirms through the message
        // banner.
        context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("diagnostics", AnalysisDiagnostics.report()))
        vm.message.value = context.appText(R.string.diagnostics_copied)
    }, true)
}

/**
 * Primary full-width button used for the main actions on each screen.
 */
@Composable
fun Action(label: String, onClick: () -> Unit, enabled: Boolean) {
    Button(onClick, Modifier.fillMaxWidth().padding(vertical = 4.dp), enabled) { Text(label) }
}

/**
 * Outlined full-width variant for secondary actions.
 */
@Composable
fun LineAction(label: String, onClick: () -> Unit, enabled: Boolean) {
    OutlinedButton(onClick, Modifier.fillMaxWidth().padding(vertical = 4.dp), enabled) { Text(label) }
}

/**
 * Screen title in the bahnschrift font resource, with an optional muted subtitle.
 */
@Composable
fun Heading(title: String, subtitle: String) {
    Column(Modifier.padding(vertical = 12.dp)) {
        Text(title, fontSize = 28.sp, fontFamily = FontFamily(Font(R.font.bahnschrift)))
        // A blank subtitle is left out rather than drawn as an empty line.
        if (subtitle.isNotBlank()) Text(subtitle, color = Muted, fontSize = 13.sp)
    }
}

/** An image from the assets; a panel-coloured box shows while it loads or if it can't be read. */
@Composable
fun AssetPoster(path: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Decoding restarts whenever path changes; the value starts as null, so the placeholder shows
    // first.
    val bitmap by produceState<Bitmap?>(null, path) {
        // Decoding runs off the main thread, and any failure becomes null, which leaves the
        // placeholder in place.
        value = withContext(Dispatchers.IO) { runCatching { SafeImages.decode(context, "asset:$path", 1280) }.getOrNull() }
    }
    bitmap?.let { Image(it.asImageBitmap(), null, modifier, contentScale = ContentScale.Crop) } ?: Box(modifier.background(panel))
}

/** Opens a screen: the route changes and the new route is appended to the history. */
fun openScreen(route: MutableState<String>, history: MutableState<List<String>>, to: String) {
    // There is no deduplication: ["home", "project"] plus "project" gives three entries, and back
    // then returns to the same screen.
    route.value = to
    history.value = history.value + to
}

/** Asks for the notification permission, starts the export of the chosen styles and opens the queue. */
internal fun exportChosen(notify: ManagedActivityResultLauncher<String, Boolean>, vm: AppViewModel, chosen: State<List<String>>, route: MutableState<String>, history: MutableState<List<String>>) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
    // request.
    if (Build.VERSION.SDK_INT >= 33) notify.launch(Manifest.permission.POST_NOTIFICATIONS)
    // The queue opens only when vm.export reports that the export started.
    if (vm.export(chosen.value)) openScreen(route, history, "queue")
}

/**
 * Label and icon for the example action, kept as values so the same slot content can be passed
 * wherever that action appears.
 */
internal val exampleLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.example_label)) }

internal val exampleIcon: @Composable () -> Unit = { Icon(Icons.Default.PlayArrow, stringResource(R.string.example_label)) }
