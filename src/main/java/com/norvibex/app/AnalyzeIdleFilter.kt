/*
 * Predicate that returns true for an export state only while no export is active.
 */
package com.norvibex.app

import com.norvibex.app.export.ExportState

internal class AnalyzeIdleFilter {
    suspend operator fun invoke(state: ExportState): Boolean {
        return !state.active
    }
}
