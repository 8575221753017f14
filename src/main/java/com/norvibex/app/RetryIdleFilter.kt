/*
 * Predicate that is true for an export state only while its export is not active.
 */
package com.norvibex.app

import com.norvibex.app.export.ExportState

internal class RetryIdleFilter {
    suspend operator fun invoke(state: ExportState): Boolean {
        return !state.active
    }
}
