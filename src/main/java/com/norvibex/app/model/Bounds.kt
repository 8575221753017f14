/*
 * Immutable rectangle given by its left, top, right and bottom edges.
 */
package com.norvibex.app.model

data class Bounds(val left: Float, val top: Float, val right: Float, val bottom: Float)
