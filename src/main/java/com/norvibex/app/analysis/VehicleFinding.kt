/*
 * Merges one analysis result into a Project and returns an updated copy. Each project photo is
 * matched to the finding with the same index, and its title, category, evidence and confirmation
 * flags are recomputed. Headlines the user edited are kept, and so is framing on photos that were
 * already confirmed. If the mixed flag is set, a marker line is appended to the analysis note.
 */
package com.norvibex.app.analysis

import com.norvibex.app.model.Project
import com.norvibex.app.model.PromoCopy

data class VehicleFinding(val brand: String, val model: String, val basis: String, val mixed: Boolean, val photos: List<PhotoFinding>, val confidence: Double = 0.0) {
    fun applyTo(project: Project, language: String): Project {
        // If two findings share an index, associateBy keeps the last one.
        val byIndex = photos.associateBy { it.index }
        // A confirmed vehicle keeps its brand and model; shots are cleared and the note is rebuilt
        // from basis on every apply.
        return project.copy(
            vehicle = if (project.vehicle.confirmed) project.vehicle else project.vehicle.copy(brand = brand, model = model, confirmed = false),
            photos = project.photos.map {
                // getValue throws NoSuchElementException when a project photo has no finding with
                // its index, so photos must cover every index in the project.
                val f = byIndex.getValue(it.index)
                val benefit = f.benefit
                // The title comes from the edited headline if there is one, otherwise from the
                // benefit headline, and otherwise from the localized label for the category.
                val title = when {
                    it.headlineEdited -> it.title
                    else -> benefit?.headline ?: PromoCopy.label(f.category, language, it.leatherConfirmed)
                }
                // For evidence, finding items ["a", " ", "b"] plus benefit evidence "a" become
                // ["a", "b"], with at most six kept. A photo stays confirmed only if it was
                // confirmed before, its title is unchanged, and any benefit that needs
                // confirmation is leather-confirmed.
                val updated = it.copy(
                    title = title,
                    category = f.category,
                    viewpoint = f.viewpoint,
                    vehicleBounds = f.vehicleBounds,
                    benefitFeature = benefit?.feature.orEmpty(),
                    evidence = (f.evidence + listOfNotNull(benefit?.evidence)).filter(String::isNotBlank).distinct().take(6),
                    description = f.caption,
                    uncertainty = f.uncertainty,
                    benefitConfidence = benefit?.confidence ?: 0f,
                    benefitRequiresConfirmation = benefit?.needsConfirmation == true && !it.leatherConfirmed,
                    confirmed = it.confirmed && title == it.title && (benefit?.needsConfirmation != true || it.leatherConfirmed)
                )
                // Topic and framing are only refreshed for photos that were not confirmed before
                if (it.confirmed) updated else updated.copy(
                    topic = VisionProtocol.topic(f.category, language),
                    focal = f.focal,
                    wide = f.wholeVehicle,
                    included = f.usable
                )
            },
            analysisNote = basis + if (mixed) "\n[MIXED_VEHICLES]" else "",
            shots = emptyMap()
        )
    }
}
