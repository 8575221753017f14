/*
 * Saves the given project through the model's repository, and only after that suspending save
 * returns does it call AnalysisDiagnostics.begin.
 */
package com.norvibex.app

import com.norvibex.app.data.AnalysisDiagnostics
import com.norvibex.app.model.Project

internal class AnalyzeSaveAction(
    private val model: AppViewModel,
    private val source: Project,
) {
    suspend operator fun invoke() {
        model.repository.save(source)
        AnalysisDiagnostics.begin()
    }
}
