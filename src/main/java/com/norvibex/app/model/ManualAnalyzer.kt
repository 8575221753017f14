/*
 * Yields one proposal per photo, built only from its index, keeping input order.
 */
package com.norvibex.app.model

class ManualAnalyzer : PhotoAnalyzer {
    override suspend fun analyze(photos: List<Photo>): List<AnalysisProposal> = photos.map { AnalysisProposal(it.index) }
}
