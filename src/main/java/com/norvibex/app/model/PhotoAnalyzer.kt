/*
 * A suspending contract that turns photos into analysis proposals.
 */
package com.norvibex.app.model

interface PhotoAnalyzer {
    suspend fun analyze(photos: List<Photo>): List<AnalysisProposal>
}
