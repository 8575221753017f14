/*
 * Holds a saved video's style, its URI string and its creation time.
 */
package com.norvibex.app.model

data class SavedVideo(val style: String, val uri: String, val createdAt: Long)
