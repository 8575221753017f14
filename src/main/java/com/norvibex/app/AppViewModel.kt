/*
 * Holds the state of one project at a time and handles import, AI analysis, cutouts, photo edits,
 * confirmation and export. Edits go through setProject, which updates the in-memory flows at once
 * and queues a write on an unlimited channel. A single IO coroutine drains that channel in order,
 * so saves and deletes reach the repository one at a time. Deleted ids stay in a concurrent set
 * that both the writer and the UI paths check, so queued saves for a removed project are dropped.
 * The busy flag gates the long-running actions, and the shared QueueState decides when an export
 * may start or when analysis must wait.
 */
package com.norvibex.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norvibex.app.analysis.AnalysisFailure
import com.norvibex.app.analysis.LocalCutouts
import com.norvibex.app.analysis.OpenAiAnalyzer
import com.norvibex.app.analysis.PrivateApiKey
import com.norvibex.app.data.AnalysisDiagnostics
import com.norvibex.app.data.ProjectDeletedException
import com.norvibex.app.data.Repository
import com.norvibex.app.data.appText
import com.norvibex.app.data.captionLanguage
import com.norvibex.app.data.problemText
import com.norvibex.app.export.ExportEntry
import com.norvibex.app.export.ExportService
import com.norvibex.app.export.ExportState
import com.norvibex.app.export.QueueState
import com.norvibex.app.export.QueueStore
import com.norvibex.app.export.VideoCapabilities
import com.norvibex.app.model.BenefitCopy
import com.norvibex.app.model.CutoutPlanner
import com.norvibex.app.model.Photo
import com.norvibex.app.model.Planner
import com.norvibex.app.model.Project
import com.norvibex.app.model.SavedVideo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CancellationException

class AppViewModel(app: Application) : AndroidViewModel(app) {
  val repository = Repository(app)
  /**
   * If loading the last project throws, an empty Project is used instead, so a broken file cannot
   * stop the view model from being created.
   */
  val project = MutableStateFlow(runCatching { repository.load() }.getOrDefault(Project()))
  val projects = MutableStateFlow(repository.store.list())
  /**
   * Set while import, analysis or a cutout retry runs; most actions that change state return early
   * while it is true.
   */
  val busy = MutableStateFlow(false)
  val message = MutableStateFlow("")
  val progress = MutableStateFlow("")
  private val keys = PrivateApiKey(app)
  /**
   * When true, saving or removing a key is refused, and key and balance errors use the managed-AI
   * wording.
   */
  val managedAi = keys.managedByAdministrator
  val keyConfigured = MutableStateFlow(keys.isConfigured())
  val templates = repository.templates
  private val settings = app.getSharedPreferences("video-preferences", Context.MODE_PRIVATE)
  /**
   * A stored value outside 30, 60 and 120 falls back to 60; for example, a stored 24 yields 60.
   * This value is not checked against supportedFrameRates here.
   */
  val frameRate = MutableStateFlow(settings.getInt("fps", 60).takeIf { it in setOf(30, 60, 120) } ?: 60)
  /**
   * These are the rates for which VideoCapabilities.supports returns true. Export refuses to run
   * when frameRate is missing from this list, which can happen even for the default of 60.
   */
  val supportedFrameRates = listOf(30, 60, 120).filter { VideoCapabilities.supports(it) }
  /**
   * With unlimited capacity, trySend from setProject and deleteProject does not fail for lack of
   * space, and writes keep the order in which they were sent.
   */
  private val saves = Channel<ProjectWrite>(Channel.UNLIMITED)
  /**
   * Written on the calling thread and read on the IO writer coroutine, so a concurrent set is
   * used.
   */
  private val deleted = ConcurrentHashMap.newKeySet<String>()
  /**
   * Holds the analysis or cutout-retry job, so cancelAnalysis can stop it and import can tell
   * whether the analysis now owns busy.
   */
  private var analysisJob: Job? = null

  init {
    // If diagnostics report an earlier analysis that did not finish, the user is told when the
    // view model starts.
    if (AnalysisDiagnostics.consumeInterrupted()) {
      message.value = getApplication<Application>().appText(R.string.analysis_recovered)
    }
    // Queue recovery is wrapped so that an unreadable queue file cannot break view-model creation.
    runCatching {
      val queueStore = QueueStore(getApplication())
      val pending = queueStore.read()
      val queued = pending?.first
      // A queue saved without a project id is attached to the loaded project when the photos match.
      if (queued != null && queued.id.isBlank() && project.value.id.isNotBlank() &&
        queued.photos.map { it.source } == project.value.photos.map { it.source }
      ) {
        // Outputs are rebuilt only from entries that already have a uri, and each one gets the
        // current time as its timestamp. Entries without a uri are dropped.
        val restored = project.value.copy(
          outputs = pending.second.mapNotNull { entry ->
            entry.uri?.let { SavedVideo(entry.style, it, System.currentTimeMillis()) }
          },
        )
        // The saved project replaces the in-memory one. The queue is then rewritten with the
        // restored project, which carries a non-blank id.
        project.value = repository.save(restored)
        queueStore.write(restored, pending.second)
      }
      queueStore.restore()
    }
    // This is the only consumer of saves. Writes run one after another in send order on IO, so an
    // earlier write can never land after a later one.
    viewModelScope.launch(Dispatchers.IO) {
      for (write in saves) {
        // Each write is wrapped so that one failure does not end the loop. A Save whose id is
        // already in deleted is skipped, which stops queued saves from recreating a deleted
        // project.
        runCatching {
          when (write) {
            is ProjectWrite.Save -> if (!deleted.contains(write.project.id)) repository.save(write.project)
            is ProjectWrite.Delete -> {
              // After the delete, the stored export queue is removed only if it belongs to this
              // project and no export is running; the shared export state is then reset.
              repository.delete(write.id)
              val queueStore = QueueStore(getApplication())
              if (!QueueState.state.value.active && queueStore.read()?.first?.id == write.id) {
                queueStore.file.delete()
                QueueState.state.value = ExportState()
              }
            }
          }
        }.onSuccess {
          // On success the list is reloaded from disk without the deleted ids, so the UI matches
          // what was stored.
          projects.value = repository.store.list().filterNot { deleted.contains(it.id) }
        }.onFailure {
          // ProjectDeletedException produces no message; any other failure shows the save-failed
          // text.
          if (it !is ProjectDeletedException) {
            message.value = getApplication<Application>().appText(R.string.project_save_failed)
          }
        }
      }
    }
    // Every change in the export state reloads the project list and the active project's outputs.
    viewModelScope.launch { QueueState.state.collect { refresh() } }
  }

  fun refresh() {
    viewModelScope.launch(Dispatchers.IO) {
      projects.value = repository.store.list().filterNot { deleted.contains(it.id) }
      val active = project.value.id
      if (active.isNotBlank()) {
        // The active project may change while the store is read on IO, so ids are compared again.
        // Only outputs are taken from disk, keeping in-memory edits; update retries if an edit
        // lands meanwhile.
        repository.store.get(active)?.let { current ->
          project.update { if (it.id == current.id) it.copy(outputs = current.outputs) else it }
        }
      }
    }
  }

  /**
   * Projects already deleted are ignored. A blank id gets a random UUID, and updatedAt is stamped
   * with the current time. The project and the list, re-sorted newest first, are updated at once,
   * before the disk write is queued, so the UI never waits for IO.
   */
  fun setProject(p: Project) {
    if (deleted.contains(p.id)) return
    val stored = p.copy(id = p.id.ifBlank { UUID.randomUUID().toString() }, updatedAt = System.currentTimeMillis())
    project.value = stored
    projects.value = (projects.value.filterNot { it.id == stored.id } + stored).sortedByDescending { it.updatedAt }
    saves.trySend(ProjectWrite.Save(stored))
  }

  /**
   * Switches only to a project already in the list; an unknown id keeps the current project but
   * still refreshes.
   */
  fun openProject(id: String) {
    if (busy.value) return
    projects.value.firstOrNull { it.id == id }?.let { project.value = it }
    refresh()
  }

  fun import(uris: List<Uri>) {
    if (uris.isEmpty() || busy.value) return
    busy.value = true
    viewModelScope.launch {
      try {
        val imported = withContext(Dispatchers.IO) { ImportPhotosAction(this@AppViewModel, uris)() }
        setProject(Project(photos = imported))
        if (keys.isConfigured()) {
          // busy is cleared first because analyze returns early while busy is true.
          busy.value = false
          analyze()
        } else {
          message.value = getApplication<Application>().appText(R.string.personal_ai_setup)
        }
      } catch (e: OutOfMemoryError) {
        AnalysisDiagnostics.failure(e)
        message.value = getApplication<Application>().appText(R.string.analysis_memory)
      } catch (_: Exception) {
        message.value = getApplication<Application>().appText(R.string.import_failed)
      } finally {
        // Once analysis has started, its job owns busy and clears it in its own finally block. In
        // every other case busy is released here.
        if (analysisJob?.isActive != true) busy.value = false
      }
    }
  }

  fun selectFrameRate(fps: Int) {
    if (fps !in supportedFrameRates) {
      message.value = getApplication<Application>().appText(R.string.fps_unsupported)
      return
    }
    frameRate.value = fps
    // frameRate updates at once, while apply writes the preference asynchronously.
    settings.edit().putInt("fps", fps).apply()
  }

  /**
   * Returns false without touching the key when the key is managed or a task is busy. An
   * IllegalArgumentException from keys.save shows the invalid-key message; any other failure shows
   * the storage error.
   */
  fun savePersonalKey(value: String): Boolean {
    if (managedAi || busy.value) return false
    val result = runCatching { keys.save(value) }
    return if (result.isSuccess) {
      keyConfigured.value = true
      message.value = getApplication<Application>().appText(R.string.key_saved)
      true
    } else {
      message.value = getApplication<Application>().appText(
        if (result.exceptionOrNull() is IllegalArgumentException) R.string.key_invalid else R.string.key_storage_error,
      )
      false
    }
  }

  fun removePersonalKey() {
    if (managedAi || busy.value) return
    runCatching { keys.remove() }.onSuccess {
      keyConfigured.value = false
      message.value = getApplication<Application>().appText(R.string.key_removed)
    }.onFailure { message.value = getApplication<Application>().appText(R.string.key_storage_error) }
  }

  /**
   * Refused while busy, or while the running export belongs to this project. The id is marked
   * deleted before the Delete is queued, so any save still waiting for this id is skipped. The
   * current project is cleared if it was the one removed.
   */
  fun deleteProject(id: String): Boolean {
    if (busy.value || QueueState.state.value.active && QueueState.state.value.projectId == id) {
      message.value = getApplication<Application>().appText(R.string.delete_busy)
      return false
    }
    deleted.add(id)
    projects.value = projects.value.filterNot { it.id == id }
    if (project.value.id == id) project.value = Project()
    saves.trySend(ProjectWrite.Delete(id))
    return true
  }

  /**
   * The token is read once and the project snapshot is taken before launch; the whole run works on
   * that snapshot.
   */
  fun analyze() {
    if (busy.value || project.value.photos.isEmpty()) return
    val token = keys.read()?.takeIf { it.isNotBlank() } ?: run {
      message.value = getApplication<Application>().appText(R.string.personal_ai_setup)
      return
    }
    val source = project.value
    busy.value = true
    analysisJob = viewModelScope.launch {
      try {
        // While an export is rendering, analysis suspends until AnalyzeIdleFilter accepts a queue
        // state.
        if (QueueState.state.value.active) {
          progress.value = getApplication<Application>().appText(R.string.analysis_wait_render)
          QueueState.state.first { AnalyzeIdleFilter()(it) }
        }
        progress.value = getApplication<Application>().appText(R.string.analyzing)
        withContext(Dispatchers.IO) { AnalyzeSaveAction(this@AppViewModel, source)() }
        // The callback reports progress as done of total, for example 3 of 10, both to diagnostics
        // and to the progress text.
        val result = OpenAiAnalyzer(getApplication()).analyze(source, token, getApplication<Application>().captionLanguage()) { done, total ->
          AnalysisDiagnostics.stage("vision-$done-of-$total")
          progress.value = getApplication<Application>().appText(R.string.analyzing_count, done, total)
        }
        val analyzed = result.applyTo(source, getApplication<Application>().captionLanguage())
        setProject(analyzed)
        // A mixed result is still applied; the user only gets a warning.
        if (result.mixed) message.value = getApplication<Application>().appText(R.string.ai_mixed)
        // Cutouts run inside the same job, so busy stays set and cancelAnalysis stops them as
        // well.
        addCutouts(analyzed)
      } catch (e: CancellationException) {
        message.value = getApplication<Application>().appText(R.string.analysis_cancelled)
        throw e
      } catch (e: OutOfMemoryError) {
        AnalysisDiagnostics.failure(e)
        message.value = getApplication<Application>().appText(R.string.analysis_memory)
      } catch (e: LinkageError) {
        AnalysisDiagnostics.failure(e)
        message.value = getApplication<Application>().appText(R.string.cutout_missing)
      } catch (e: AnalysisFailure) {
        AnalysisDiagnostics.failure(e)
        message.value = getApplication<Application>().appText(
          when (e.kind) {
            "key" -> if (managedAi) R.string.ai_key_rejected else R.string.personal_key_rejected
            "balance" -> if (managedAi) R.string.ai_balance else R.string.personal_ai_balance
            "limit" -> R.string.ai_rate_limit
            "network" -> R.string.ai_network
            else -> R.string.ai_invalid
          },
        )
      } catch (e: Exception) {
        AnalysisDiagnostics.failure(e)
        message.value = getApplication<Application>().appText(R.string.ai_invalid)
      } finally {
        AnalysisDiagnostics.finish()
        busy.value = false
        progress.value = ""
      }
    }
  }

  fun cancelAnalysis() {
    analysisJob?.cancel()
  }

  /**
   * Candidates come from CutoutPlanner. If the local segmenter cannot be prepared, the method
   * stops with a message.
   */
  private suspend fun addCutouts(source: Project) {
    val queue = CutoutPlanner.candidates(source.photos)
    if (queue.isEmpty()) return
    progress.value = getApplication<Application>().appText(R.string.preparing_cutouts)
    AnalysisDiagnostics.stage("cutouts-prepare")
    val local = LocalCutouts(getApplication())
    if (!local.prepare()) {
      message.value = getApplication<Application>().appText(R.string.cutout_missing)
      return
    }
    var current = source
    queue.forEachIndexed { position, photo ->
      // Stop cutting out once six included photos already have a cutout.
      if (current.photos.count { it.included && it.hasCutout } >= 6) return@forEachIndexed
      progress.value = getApplication<Application>().appText(R.string.segmenting, position + 1, queue.size)
      AnalysisDiagnostics.stage("cutout-${position + 1}-of-${queue.size}")
      // A null result leaves the photo unchanged. Each success is saved at once, so cutouts made
      // before a cancellation are kept.
      local.cutout(current.id, photo)?.let { asset ->
        current = current.copy(photos = current.photos.map {
          if (it.index == photo.index) it.copy(cutout = asset, cutoutReviewed = false) else it
        })
        setProject(current)
      }
    }
    // Also covers the case where every cutout call returned null.
    if (current.photos.none { it.included && it.hasCutout }) {
      message.value = getApplication<Application>().appText(R.string.cutout_missing)
    }
  }

  /**
   * Uses the same waiting, busy handling and cleanup as analyze, but works on the current project.
   * Cancellation is rethrown without a message.
   */
  fun retryCutouts() {
    if (busy.value) return
    busy.value = true
    analysisJob = viewModelScope.launch {
      try {
        if (QueueState.state.value.active) {
          progress.value = getApplication<Application>().appText(R.string.analysis_wait_render)
          QueueState.state.first { RetryIdleFilter()(it) }
        }
        withContext(Dispatchers.IO) { RetryDiagnosticsAction()(); AnalysisDiagnostics.stage("cutouts-retry") }
        addCutouts(project.value)
      } catch (e: CancellationException) {
        throw e
      } catch (e: OutOfMemoryError) {
        AnalysisDiagnostics.failure(e)
        message.value = getApplication<Application>().appText(R.string.analysis_memory)
      } catch (e: LinkageError) {
        AnalysisDiagnostics.failure(e)
        message.value = getApplication<Application>().appText(R.string.cutout_missing)
      } catch (_: Exception) {
        message.value = getApplication<Application>().appText(R.string.cutout_missing)
      } finally {
        AnalysisDiagnostics.finish()
        busy.value = false
        progress.value = ""
      }
    }
  }

  /**
   * Changing the polygon discards the generated cutout. A polygon with three or more points counts
   * as reviewed; fewer, for example one cleared to 0 points, does not. Any update clears all
   * planned shots.
   */
  fun updatePhoto(photo: Photo) {
    val current = project.value.photo(photo.index)
    val stored = if (current.polygon != photo.polygon) {
      photo.copy(cutout = null, cutoutReviewed = photo.polygon.size >= 3)
    } else {
      photo
    }
    setProject(
      project.value.copy(
        photos = project.value.photos.map { item -> if (item.index == stored.index) stored else item },
        shots = emptyMap(),
      ),
    )
  }

  /**
   * Needs both brand and model. Included photos become confirmed and excluded ones unconfirmed,
   * and only photos with a cutout are marked reviewed. The mixed-vehicles marker is removed from
   * the note.
   */
  fun confirmAll(): Boolean {
    val source = project.value
    if (source.vehicle.brand.isBlank() || source.vehicle.model.isBlank()) {
      message.value = getApplication<Application>().appText(R.string.need_vehicle)
      return false
    }
    setProject(
      source.copy(
        vehicle = source.vehicle.copy(confirmed = true),
        analysisNote = source.analysisNote.replace("[MIXED_VEHICLES]", ""),
        photos = source.photos.map {
          it.copy(
            confirmed = it.included,
            cutoutReviewed = it.hasCutout,
            leatherConfirmed = it.leatherConfirmed || it.included && it.benefitFeature in BenefitCopy.materialFeatures,
            benefitRequiresConfirmation = false,
          )
        },
      ),
    )
    return true
  }

  /**
   * Every selected style is checked first, and distinct problems are shown one per line. Each
   * style id must match a template, because templates.first throws otherwise. The queue is written
   * to disk before the shared state turns active, and then the service is started.
   */
  fun export(styles: List<String>): Boolean {
    if (QueueState.state.value.active || busy.value || styles.isEmpty()) return false
    if (frameRate.value !in supportedFrameRates) {
      message.value = getApplication<Application>().appText(R.string.fps_unsupported)
      return false
    }
    val source = project.value
    val issues = styles.flatMap { source.problems(it) }.distinct()
    if (issues.isNotEmpty()) {
      message.value = issues.joinToString("\n") { getApplication<Application>().problemText(it) }
      return false
    }
    val selectedFrameRate = frameRate.value
    val plan = source.copy(
      fps = selectedFrameRate,
      shots = styles.associateWith { id -> Planner.assignments(source, templates.first { it.id == id }) },
    )
    val entries = styles.map { ExportEntry(it) }
    QueueStore(getApplication()).write(plan, entries)
    QueueState.state.value = ExportState(entries = entries, active = true, projectId = source.id)
    return startService()
  }

  /**
   * Does nothing if no queue is stored. Entries whose status differs from the first literal are
   * reset to the second literal with zero progress and an empty message. The service is then
   * restarted on the rewritten file.
   */
  fun retry() {
    if (QueueState.state.value.active) return
    val pending = QueueStore(getApplication()).read() ?: return
    QueueStore(getApplication()).write(
      pending.first,
      pending.second.map {
        if (it.status != "Готово") it.copy(status = "Ожидает", progress = 0, message = "") else it
      },
    )
    startService()
  }

  /**
   * Any exception while starting the service sets active back to false, so a queue that never runs
   * does not block new exports.
   */
  private fun startService(): Boolean = try {
    getApplication<Application>().startForegroundService(Intent(getApplication(), ExportService::class.java))
    true
  } catch (_: Exception) {
    QueueState.state.value = QueueState.state.value.copy(active = false)
    message.value = getApplication<Application>().appText(R.string.export_failed)
    false
  }

  /**
   * Only sends the cancel action to the service by intent; this view model changes no state
   * itself.
   */
  fun cancel() {
    getApplication<Application>().startService(
      Intent(getApplication(), ExportService::class.java).setAction("cancel"),
    )
  }
}
