/*
 * Holds the export queue state for the whole process in one observable flow.
 */
package com.norvibex.app.export

import kotlinx.coroutines.flow.MutableStateFlow

object QueueState {
    val state = MutableStateFlow(ExportState())
}
