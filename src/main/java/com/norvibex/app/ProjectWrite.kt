/*
 * Describes a pending change to stored projects: save a whole project, or delete one by id.
 */
package com.norvibex.app

import com.norvibex.app.model.Project

internal sealed interface ProjectWrite {
    data class Save(
        val project: Project
    ) : ProjectWrite

    data class Delete(
        val id: String
    ) : ProjectWrite
}
