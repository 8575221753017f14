/*
 * Picks a primary photo and supporting photo indices for each timeline slot of a template. Saved
 * plans for the template id are returned after checking their count and that each photo they name
 * is still included; otherwise slots 0, 3, 6… cycle through wide photos and the others through
 * non-wide ones, each pool falling back to all included photos when empty.
 */
package com.norvibex.app.model

object Planner {
    fun assignments(project: Project, template: Template): List<Assignment> {
        project.shots[template.id]?.let { saved ->
            require(saved.size == template.timeline.size) { "Неверное число планов ${template.id}" }
            saved.forEach { shot -> (shot.companions + listOf(shot.photo, shot.editorialPair, shot.chromePair)).forEach { require(project.photo(it).included) } }
            return saved
        }
        val included = project.photos.filter { it.included }
        require(included.isNotEmpty())
        val wideOnly = included.filter { it.wide }
        val exterior = if (wideOnly.isEmpty()) included else wideOnly
        val detail = included.filter { !it.wide }.ifEmpty { included }
        var exteriorUse = 0
        var detailUse = 0
        val primary = mutableListOf<Photo>()
        for (index in template.timeline.indices) {
            val pool = if (index % 3 == 0) exterior else detail
            // Separate counters keep each pool's rotation independent: with two wide photos, slots
            // 0, 3 and 6 get the first, the second, then the first again.
            val selected = if (index % 3 == 0) pool[exteriorUse++ % pool.size] else pool[detailUse++ % pool.size]
            // Avoid showing the same photo twice in a row when there is an alternative
            val previous = primary.lastOrNull()
            primary += if (previous != null && previous.index == selected.index && included.size > 1) included.first { it.index != selected.index } else selected
        }
        // A cutout counts when a demo is set, it was reviewed, or its polygon has at least three
        // points.
        val transparent = CutoutPlanner.diverse(included.filter { it.hasCutout && (project.demo != null || it.cutoutReviewed || it.polygon.size >= 3) })
        if (template.id.startsWith("15") && transparent.isNotEmpty()) for (index in 0..primary.lastIndex step 3) primary[index] = transparent[(index / 3) % transparent.size]
        if (template.id.startsWith("10") && transparent.isNotEmpty()) primary[primary.lastIndex] = transparent.first()
        return primary.mapIndexed { index, photo ->
            val supporting = (detail + included).distinctBy { it.index }.filter { it.index != photo.index }.ifEmpty { listOf(photo) }
            // Supporting indices rotate with the slot index, so with four candidates slot 1 takes
            // positions 1, 2, 3 and then 0.
            Assignment(photo.index, listOf(supporting[index % supporting.size].index, supporting[(index + 1) % supporting.size].index), supporting[(index + 2) % supporting.size].index, supporting[(index + 3) % supporting.size].index)
        }
    }
}
