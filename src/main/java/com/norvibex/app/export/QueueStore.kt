/*
 * Saves the export queue and its project to a JSON file in app storage, and loads it back. restore
 * publishes the saved queue to QueueState, but only when no export is active.
 */
package com.norvibex.app.export

import android.content.Context
import com.norvibex.app.data.ProjectJson
import com.norvibex.app.data.atomicText
import com.norvibex.app.data.jsonList
import com.norvibex.app.data.objects
import com.norvibex.app.model.Project
import java.io.File
import org.json.JSONObject

class QueueStore(private val context: Context) {
    val file = File(context.filesDir, "export-queue.json")

    /**
     * Entry uris are stored as "" when null, and read turns blank values back into null.
     */
    fun write(project: Project, entries: List<ExportEntry>) {
        val value = JSONObject()
            .put("project", JSONObject(ProjectJson.write(project)))
            .put("entries", jsonList(entries.map { entry ->
                JSONObject()
                    .put("style", entry.style)
                    .put("status", entry.status)
                    .put("progress", entry.progress)
                    .put("uri", entry.uri ?: "")
                    .put("message", entry.message)
            }))
        // The file is written through atomicText, and the JSON is indented with two spaces.
        atomicText(file, value.toString(2))
    }

    /**
     * Returns null only when the file is absent. A file with malformed JSON or missing keys throws
     * instead.
     */
    fun read(): Pair<Project, List<ExportEntry>>? {
        if (!file.exists()) return null
        val value = JSONObject(file.readText())
        val project = ProjectJson.read(value.getJSONObject("project").toString())
        val entries = value.getJSONArray("entries").objects().map { item ->
            ExportEntry(
                style = item.getString("style"),
                status = item.getString("status"),
                progress = item.getInt("progress"),
                uri = item.optString("uri").ifBlank { null },
                message = item.optString("message")
            )
        }
        return project to entries
    }

    fun restore() {
        // A live queue is never overwritten with saved data.
        if (QueueState.state.value.active) return
        val stored = read() ?: return
        val (project, entries) = stored
        val interrupted = entries.map {
            // An entry saved in one of these four statuses cannot still be running, so it is given
            // the replacement status and its message is cleared. Entries in any other status are
            // kept unchanged.
            if (it.status in listOf("Монтаж", "Ожидает", "Проверка", "Сохранение")) {
                it.copy(status = "Прерван", message = "")
            } else it
        }
        QueueState.state.value = ExportState(interrupted, projectId = project.id)
    }
}
