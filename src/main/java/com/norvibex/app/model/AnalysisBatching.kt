/*
 * Splits 1 to 40 photos with distinct indexes into groups of four, so 10 photos give groups of 4,
 * 4 and 2.
 */
package com.norvibex.app.model

object AnalysisBatching {
    const val SIZE = 4

    fun batches(photos: List<Photo>): List<List<Photo>> {
        require(photos.size in 1..40 && photos.map { it.index }.distinct().size == photos.size)
        return photos.chunked(SIZE)
    }
}
