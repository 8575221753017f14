/*
 * Holds one photo number with its companion photo numbers and two pair numbers.
 */
package com.norvibex.app.model

data class Assignment(
    val photo: Int,
    val companions: List<Int>,
    val editorialPair: Int,
    val chromePair: Int,
)
