/*
 * Flow collector that refreshes the view model for each emitted export state that is inactive, and
 * ignores every active state.
 */
package com.norvibex.app

import com.norvibex.app.export.ExportState
import kotlinx.coroutines.flow.FlowCollector

internal class ExportIdleRefresher(
    private val model: AppViewModel,
) : FlowCollector<ExportState> {
    override suspend fun emit(value: ExportState) {
        if (!value.active) model.refresh()
    }
}
