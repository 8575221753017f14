/*
 * Holds one feature's visible basis and confidence, unconfirmed unless set otherwise.
 */
package com.norvibex.app.model

data class Evidence(
    val feature: String,
    val visibleBasis: String?,
    val confidence: Float?,
    val confirmed: Boolean = false
)
