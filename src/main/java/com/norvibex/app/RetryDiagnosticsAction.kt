/*
 * Suspending action whose only work is calling AnalysisDiagnostics.begin, with no save first.
 */
package com.norvibex.app

import com.norvibex.app.data.AnalysisDiagnostics

internal class RetryDiagnosticsAction {
    suspend operator fun invoke() {
        AnalysisDiagnostics.begin()
    }
}
