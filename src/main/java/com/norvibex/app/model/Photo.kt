/*
 * Models one photo as an immutable value: only index and source are required, every other field
 * has a default, so updates go through copy.
 */
package com.norvibex.app.model

data class Photo(
    val index: Int,
    val source: String,
    val title: String = "Детали автомобиля",
    val topic: String = "ДЕТАЛИ",
    val wide: Boolean = false,
    val focal: Point = Point(0.5f, 0.5f),
    val exposure: Float = 1f,
    val polygon: List<Point> = emptyList(),
    val cutout: String? = null,
    val confirmed: Boolean = false,
    val fit: Boolean = false,
    val included: Boolean = true,
    val evidence: List<String> = emptyList(),
    val uncertainty: List<String> = emptyList(),
    val vehicleBounds: Bounds? = null,
    val cutoutReviewed: Boolean = false,
    val description: String = "",
    val category: String = "DETAIL",
    val viewpoint: String = "UNKNOWN",
    val leatherConfirmed: Boolean = false,
    val benefitFeature: String = "",
    val benefitConfidence: Float = 0f,
    val benefitRequiresConfirmation: Boolean = false,
    val headlineEdited: Boolean = false
) {
    /**
     * A polygon needs at least three points to enclose an area; a non-null cutout counts alone,
     * even with an empty polygon.
     */
    val hasCutout: Boolean
        get() = polygon.size >= 3 || cutout != null
}
