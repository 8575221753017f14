/*
 * Per-photo analysis result; every field except photoIndex may be absent.
 */
package com.norvibex.app.model

data class AnalysisProposal(
    val photoIndex: Int,
    val topic: String? = null,
    val caption: String? = null,
    val focus: Point? = null,
    val evidence: List<Evidence> = emptyList(),
)
