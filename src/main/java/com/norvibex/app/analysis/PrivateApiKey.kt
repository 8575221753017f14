package com.norvibex.app.analysis

import android.content.Context
import android.content.RestrictionsManager
import com.norvibex.app.data.atomicText
import java.io.File

/**
 * The AI key. A device administrator may supply one through the app's restrictions ("ai_api_key");
 * otherwise the user's personal key is kept in the app's private storage.
 */
class PrivateApiKey(context: Context) {
    private val file = File(context.noBackupFilesDir, "ai-key")
    private val managed = runCatching { context.getSystemService(RestrictionsManager::class.java)?.applicationRestrictions?.getString("ai_api_key") }.getOrNull()?.trim().orEmpty()
    val managedByAdministrator = managed.isNotEmpty()

    fun isConfigured() = !read().isNullOrBlank()
    fun read(): String? = managed.ifEmpty { null } ?: file.takeIf { it.exists() }?.readText()?.trim()
    fun save(value: String) {
        val key = value.trim()
        require(key.startsWith("sk-") && key.length >= 20 && key.none { it.isWhitespace() })
        atomicText(file, key)
    }
    fun remove() { if (file.exists() && !file.delete()) error("key not removed") }
}
