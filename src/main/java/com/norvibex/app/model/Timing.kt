/*
 * Holds one shot's start and end times, number, last-shot flag and transition name.
 */
package com.norvibex.app.model

data class Timing(
    val start: Double,
    val end: Double,
    val number: Int,
    val last: Boolean,
    val transition: String,
)
