/*
 * Holds a vehicle's brand, model and spec lines, and derives display strings from them.
 */
package com.norvibex.app.model

data class Vehicle(
    val brand: String = "",
    val model: String = "",
    val specifications: List<String> = emptyList(),
    val confirmed: Boolean = false,
) {
    /**
     * Trimming drops the stray space when a part is empty: brand "" and model "X" gives "X".
     */
    val title: String get() = "$brand $model".trim()
    /**
     * Blank entries are skipped, so no empty segments appear between separators.
     */
    val spec: String get() = specifications.filter { it.isNotBlank() }.joinToString("  ·  ")
}
