/*
 * Queue snapshot published through QueueState; active turns false once the export task's finally
 * block runs.
 */
package com.norvibex.app.export

data class ExportState(
    val entries: List<ExportEntry> = emptyList(),
    val active: Boolean = false,
    val projectId: String = ""
)
