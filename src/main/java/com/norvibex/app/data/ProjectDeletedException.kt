/*
 * Thrown when saving a project that carries a deletion marker.
 */
package com.norvibex.app.data

class ProjectDeletedException : IllegalStateException("Project deleted")
