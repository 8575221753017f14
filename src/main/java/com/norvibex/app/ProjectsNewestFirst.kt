package com.norvibex.app

import com.norvibex.app.model.Project

// Orders projects by most recently updated first.
class ProjectsNewestFirst : Comparator<Project> {
    override fun compare(a: Project, b: Project): Int {
        // Arguments are swapped for descending order, so updatedAt 5 sorts before 3.
        return compareValues(b.updatedAt, a.updatedAt)
    }
}
