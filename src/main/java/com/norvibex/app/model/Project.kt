/*
 * Holds a vehicle, photos, saved shot plans and outputs; problems lists one message per unmet
 * requirement, adding the outline message only for styles starting with "10" or "15" that have no
 * eligible cutout photo.
 */
package com.norvibex.app.model

data class Project(val vehicle: Vehicle = Vehicle(), val photos: List<Photo> = emptyList(), val shots: Map<String, List<Assignment>> = emptyMap(), val demo: String? = null, val id: String = "", val updatedAt: Long = 0L, val outputs: List<SavedVideo> = emptyList(), val analysisNote: String = "", val fps: Int = 60) {
    /**
     * Throws NoSuchElementException when no photo has this index.
     */
    fun photo(index: Int) = photos.first { it.index == index }
    fun problems(style: String): List<String> = buildList {
        if (vehicle.brand.isBlank() || vehicle.model.isBlank() || !vehicle.confirmed) add("Подтвердите марку, модель и сведения об автомобиле")
        if (photos.none { it.included }) add("Добавьте фотографии")
        if (photos.any { it.included && !it.confirmed }) add("Проверьте подписи и тип каждого фото")
    if ((style.startsWith("10") || style.startsWith("15")) && photos.none { it.included && it.hasCutout && (demo != null || it.cutoutReviewed || it.polygon.size >= 3) }) add("Обведите автомобиль хотя бы на одном общем плане")
    }
}
