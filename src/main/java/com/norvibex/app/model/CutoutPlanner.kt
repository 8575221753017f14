package com.norvibex.app.model

object CutoutPlanner {
    fun family(viewpoint: String) = when (viewpoint) {
        "FRONT", "FRONT_THREE_QUARTER" -> "FRONT"
        "REAR", "REAR_THREE_QUARTER" -> "REAR"
        "SIDE" -> "SIDE"
        else -> "UNKNOWN"
    }

    // Groups photos by viewpoint family (largest vehicle first) and interleaves the groups round-robin.
    fun diverse(photos: List<Photo>): List<Photo> {
        // Missing bounds count as area zero and sort last.
        val groups = photos.groupBy { family(it.viewpoint) }
            .mapValues { item -> item.value.sortedByDescending { it.vehicleBounds?.let { b -> (b.right - b.left) * (b.bottom - b.top) } ?: 0f } }
        val out = ArrayList<Photo>()
        val families = listOf("FRONT", "SIDE", "REAR", "UNKNOWN")
        val width = groups.values.maxOfOrNull { it.size } ?: 0
        // Families that run out are skipped: two FRONT and one SIDE give FRONT, SIDE, FRONT.
        for (i in 0 until width) families.forEach { f -> groups[f]?.getOrNull(i)?.let(out::add) }
        return out
    }

    // Photos from families that already have a cutout are moved to the back.
    fun candidates(photos: List<Photo>): List<Photo> {
        val existing = photos.filter { it.included && it.hasCutout }.map { family(it.viewpoint) }.toSet()
        // The stable sort keeps the interleaved order within each half; at most 12 are returned.
        return diverse(photos.filter { it.included && it.vehicleBounds != null && !it.hasCutout })
            .sortedBy { if (family(it.viewpoint) in existing) 1 else 0 }
            .take(12)
    }
}
