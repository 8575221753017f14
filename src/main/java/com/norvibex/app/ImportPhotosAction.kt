/*
 * Imports the given URIs as photos through the model's repository, passing a fixed second argument
 * of zero, and returns the resulting photo list.
 */
package com.norvibex.app

import android.net.Uri
import com.norvibex.app.model.Photo

internal class ImportPhotosAction(
    private val model: AppViewModel,
    private val uris: List<Uri>,
) {
    suspend operator fun invoke(): List<Photo> {
        return model.repository.importPhotos(uris, 0)
    }
}
