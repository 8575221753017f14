/*
 * Repository keeps projects in DiskProjects and remembers the active project id in shared
 * preferences. It also reads bundled templates, demo projects and asset files. load tries the
 * active project first, then a one-time import of the older single project file, then the first
 * stored project, and finally a new empty Project. save stores a project and makes it active.
 * delete removes a project and any image files that no remaining project references. importPhotos
 * writes downscaled JPEG copies of the chosen images.
 */
package com.norvibex.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import com.norvibex.app.R
import com.norvibex.app.model.Photo
import com.norvibex.app.model.Project
import com.norvibex.app.model.Template
import com.norvibex.app.model.Timing
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import org.json.JSONObject

class Repository(val context: Context) {
    val projectFile = File(context.filesDir, "project.json")
    val store = DiskProjects(File(context.filesDir, "projects"))
    private val preferences = context.getSharedPreferences("project-navigation", Context.MODE_PRIVATE)

    fun load(): Project {
        // When the active id still resolves, the migration flag is set anyway, so the old file is
        // never imported later.
        preferences.getString("active", null)?.let { id -> store.get(id)?.let {
            preferences.edit().putBoolean("legacy-migrated", true).apply(); return it } }
        // One-time import of the single project file used before multiple projects existed
        if (!preferences.getBoolean("legacy-migrated", false)) {
            preferences.edit().putBoolean("legacy-migrated", true).apply()
            if (projectFile.exists() && !store.isDeleted("legacy-project")) {
                // A legacy file with no photos is skipped, and because the flag is already set, it
                // is never tried again.
                ProjectJson.read(projectFile.readText()).takeIf { it.photos.isNotEmpty() }?.let {
                    // Saving under the fixed id also records it as the active project.
                    return save(it.copy(id = "legacy-project"))
                }
            }
        }
        return store.list().firstOrNull() ?: Project()
    }

    fun delete(id: String) {
        val old = store.get(id)
        store.delete(id)
        if (preferences.getString("active", null) == id) preferences.edit().remove("active").apply()
        // Setting the flag here stops the next load from importing the old file after a deletion.
        preferences.edit().putBoolean("legacy-migrated", true).apply()
        if (id == "legacy-project") projectFile.delete()
        // Holds every source and cutout path still used by a project the store lists.
        val still = store.list().flatMap { it.photos }.flatMap { listOfNotNull(it.source, it.cutout) }.toSet()
        // The trailing separator stops a sibling folder such as "photos2" from passing the prefix
        // check for "photos".
        val roots = listOf(File(context.filesDir, "photos"), File(context.filesDir, "cutouts")).map { it.canonicalPath + File.separator }
        // Remove only files no other project uses and that lie inside the app's own image folders
        (old?.photos ?: emptyList()).flatMap { listOfNotNull(it.source, it.cutout) }.distinct().filterNot(still::contains).filterNot { it.startsWith("asset:") }.forEach {
            val file = File(it); if (roots.any { root -> file.canonicalPath.startsWith(root) }) file.delete()
        }
    }

    /**
     * The project returned by store.save, not the argument, supplies the id that is marked active.
     */
    fun save(p: Project): Project = store.save(p).also { preferences.edit().putString("active", it.id).apply() }

    /**
     * Templates are parsed once, on first access, in file-name order. A missing field or a missing
     * templates folder throws.
     */
    val templates by lazy {
        context.assets.list("templates")!!.sorted().map {
            val j = JSONObject(context.assets.open("templates/$it").bufferedReader().use { s -> s.readText() })
            Template(j.getString("id"), j.getString("name"), j.getDouble("duration"),
                j.getJSONArray("beats").let { a -> (0 until a.length()).map(a::getDouble) },
                j.getJSONArray("timeline").objects().map { c -> Timing(c.getDouble("start"), c.getDouble("end"),
                    c.getInt("number"), c.getBoolean("last"), c.getString("transition")) }, j.getString("accent"))
        }
    }

    fun demo(name: String): Project {
        val project = ProjectJson.read(context.assets.open("demo/$name/job.json").bufferedReader().use { it.readText() })
        // Demo projects are marked as already confirmed and tagged with their folder name.
        return project.copy(vehicle = project.vehicle.copy(confirmed = true),
            photos = project.photos.map { it.copy(confirmed = true) }, demo = name)
    }

    fun importPhotos(uris: List<Uri>, firstIndex: Int): List<Photo> {
        val dir = File(context.filesDir, "photos").apply { mkdirs() }; val created = mutableListOf<File>()
        return try {
            uris.mapIndexed { i, uri ->
                val source = ImageDecoder.createSource(context.contentResolver, uri)
                val bitmap = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    // For a 5120×3840 image, scale is 0.5, so it decodes at 2560×1920. Images
                    // within 2560 pixels keep their size because the scale is capped at 1.
                    val scale = minOf(1f, 2560f / maxOf(info.size.width, info.size.height))
                    decoder.setTargetSize((info.size.width * scale).toInt().coerceAtLeast(1),
                        (info.size.height * scale).toInt().coerceAtLeast(1))
                }
                // Each file is recorded before it is written, so a failure deletes every file this
                // call created.
                val file = File(dir, UUID.randomUUID().toString() + ".jpg"); created += file
                try {
                    // check throws if compress reports failure. The bitmap is recycled either way.
                    FileOutputStream(file).use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 96, it)) }
                } finally {
                    bitmap.recycle()
                }
                // Photos are numbered on from firstIndex in the order of the given URIs.
                Photo(firstIndex + i, file.absolutePath, context.appText(R.string.photo_neutral), context.appText(R.string.topic_details))
            }
        } catch (error: Exception) { created.forEach(File::delete); throw error }
    }

    /**
     * The cached copy is reused once it exists and is never refreshed. It is written under a
     * temporary name and renamed when complete, so a failed copy leaves no truncated cache file.
     */
    fun assetFile(path: String): File = File(context.cacheDir, path.replace('/', '_')).also { if (!it.exists()) {
        // Slashes become underscores, so "demo/a/x.jpg" is cached as "demo_a_x.jpg".
        val partial = File(it.path + ".part")
        context.assets.open(path).use { input -> FileOutputStream(partial).use(input::copyTo) }
        partial.renameTo(it) } }
}
