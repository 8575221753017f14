/*
 * Picks the smallest power-of-two divisor that brings the rounded-up longer edge within maxEdge.
 * For example, 4000 by 3000 with maxEdge 1024 gives 4.
 */
package com.norvibex.app.model

object RasterSizing {
    fun sampleSize(width: Int, height: Int, maxEdge: Int): Int {
        require(width > 0 && height > 0 && maxEdge > 0)
        var size = 1
        while ((maxOf(width, height).toLong() + size - 1) / size > maxEdge) size *= 2
        return size
    }
}
