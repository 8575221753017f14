/*
 * Stores each project as one JSON file in a folder, where an "<id>.deleted" marker hides the
 * project and blocks later saves. All public methods share one lock across every instance, and
 * because JVM monitors are reentrant, save can call get and addOutput can call save while holding
 * it. Saves replace the project file through a synced pending file.
 */
package com.norvibex.app.data

import com.norvibex.app.model.Project
import com.norvibex.app.model.SavedVideo
import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

class DiskProjects(private val folder: File) {
    private fun file(id: String): File {
        // Only 1 to 80 letters, digits, '_' or '-' pass, so an id holds no path separator or dot;
        // anything else throws IllegalArgumentException.
        require(id.matches(Regex("[A-Za-z0-9_-]{1,80}")))
        return File(folder, "$id.json")
    }
    /**
     * file(id) is called here only to validate the id.
     */
    fun isDeleted(id: String): Boolean = synchronized(lock) { file(id); File(folder, "$id.deleted").exists() }

    // A ".deleted" marker is written first so the project can never be saved again.
    fun delete(id: String) = synchronized(lock) {
        val file = file(id)
        folder.mkdirs()
        FileOutputStream(File(folder, "$id.deleted")).use { it.write(1); it.fd.sync() }
        // If this throws, the synced marker still hides the project from get and list.
        check(!file.exists() || file.delete())
    }
    fun get(id: String): Project? = synchronized(lock) {
        val file = file(id)
        if (isDeleted(id) || !file.exists()) null else ProjectJson.read(file.readText())
    }
    fun list(): List<Project> = synchronized(lock) {
        folder.listFiles { file -> file.extension == "json" }.orEmpty()
            .mapNotNull { file -> runCatching { if (isDeleted(file.nameWithoutExtension)) null else ProjectJson.read(file.readText()) }.getOrNull() }
            .sortedByDescending { it.updatedAt }
    }
    fun save(project: Project): Project = synchronized(lock) {
        val id = project.id.ifBlank { UUID.randomUUID().toString() }
        if (isDeleted(id)) throw ProjectDeletedException()
        val existing = get(id)?.outputs.orEmpty()
        // Stored outputs come first, so a repeated uri keeps the stored entry: stored [a] plus
        // incoming [a', b] gives [a, b].
        val saved = project.copy(id = id, updatedAt = System.currentTimeMillis(), outputs = (existing + project.outputs).distinctBy { it.uri })
        folder.mkdirs()
        val output = file(id)
        // Write to a pending file first, then move it over the project file.
        val temporary = File(folder, "$id.${UUID.randomUUID()}.pending")
        try {
            FileOutputStream(temporary).use { stream -> stream.write(ProjectJson.write(saved).toByteArray()); stream.fd.sync() }
            try {
                Files.move(temporary.toPath(), output.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(temporary.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally { temporary.delete() }
        saved
    }

    /**
     * A missing or deleted project is left untouched.
     */
    fun addOutput(id: String, output: SavedVideo): Unit = synchronized(lock) { get(id)?.let { save(it.copy(outputs = it.outputs + output)) } }
    companion object { private val lock = Any() }
}
