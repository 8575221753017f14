/*
 * One export queue row per template style, replaced through copy as each export step proceeds.
 */
package com.norvibex.app.export

data class ExportEntry(
    val style: String,
    val status: String = "Ожидает",
    val progress: Int = 0,
    val uri: String? = null,
    val message: String = ""
)
