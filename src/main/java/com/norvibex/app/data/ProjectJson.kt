/*
 * Converts a Project to and from JSON text with org.json. write builds one root object holding the
 * vehicle, photos, shot assignments and saved outputs, then pretty-prints it. read parses that
 * layout and also accepts older files by falling back to defaults for absent keys. read handles
 * photos in three passes over the same array: core fields first, then inclusion, evidence and
 * bounds looked up again by index, then an upgrade step that derives category, description and the
 * headline-edited flag through PromoCopy.
 */
package com.norvibex.app.data

import com.norvibex.app.model.Assignment
import com.norvibex.app.model.Bounds
import com.norvibex.app.model.Photo
import com.norvibex.app.model.Point
import com.norvibex.app.model.Project
import com.norvibex.app.model.PromoCopy
import com.norvibex.app.model.SavedVideo
import com.norvibex.app.model.Vehicle
import org.json.JSONObject

object ProjectJson {
    fun write(project: Project): String {
        val root = JSONObject()
        // The version number is written, but read does not look at it, so compatibility is decided
        // key by key.
        root.put("version", 5)
        root.put("fps", project.fps)
        // A null demo is stored as an empty string, and read turns a blank value back into null.
        root.put("demo", project.demo ?: "")
        root.put("id", project.id)
        root.put("updated_at", project.updatedAt)
        root.put("analysis_note", project.analysisNote)
        root.put("outputs", jsonList(project.outputs.map { JSONObject().put("style", it.style).put("uri", it.uri).put("created_at", it.createdAt) }))
        root.put(
            "vehicle",
            JSONObject()
                .put("brand", project.vehicle.brand)
                .put("model", project.vehicle.model)
                .put("specifications", jsonList(project.vehicle.specifications))
                .put("confirmed", project.vehicle.confirmed),
        )
        root.put(
            "photos",
            jsonList(
                project.photos.map { photo ->
                    JSONObject()
                        .put("index", photo.index)
                        .put("source", photo.source)
                        .put("title", photo.title)
                        .put("headline_version", 2)
                        .put("headline_edited", photo.headlineEdited)
                        .put("benefit_feature", photo.benefitFeature)
                        .put("benefit_confidence", photo.benefitConfidence)
                        .put("benefit_requires_confirmation", photo.benefitRequiresConfirmation)
                        .put("analysis_description", photo.description)
                        .put("category", photo.category)
                        .put("viewpoint", photo.viewpoint)
                        .put("leather_confirmed", photo.leatherConfirmed)
                        .put("topic", photo.topic)
                        .put("wide", photo.wide)
                        .put("focal", photo.focal.json())
                        .put("exposure", photo.exposure)
                        .put("polygon", jsonList(photo.polygon.map { it.json() }))
                        .put("cutout_file", photo.cutout ?: "")
                        .put("confirmed", photo.confirmed)
                        .put("fit", photo.fit)
                        .put("included", photo.included)
                        .put("evidence", jsonList(photo.evidence))
                        .put("uncertainty", jsonList(photo.uncertainty))
                        .put("cutout_reviewed", photo.cutoutReviewed)
                        .apply {
                            // The key is left out when there are no bounds, and read's
                            // optJSONObject then yields null.
                            photo.vehicleBounds?.let {
                                put("vehicle_bounds", JSONObject().put("left", it.left).put("top", it.top).put("right", it.right).put("bottom", it.bottom))
                            }
                        }
                },
            ),
        )
        val shots = JSONObject()
        project.shots.forEach { (key, assignments) ->
            shots.put(
                key,
                jsonList(
                    assignments.map {
                        JSONObject()
                            .put("photo", it.photo)
                            .put("companions", jsonList(it.companions))
                            .put("editorial_pair", it.editorialPair)
                            .put("chrome_pair", it.chromePair)
                    },
                ),
            )
        }
        root.put("shots", shots)
        // An indent of two spaces gives readable output; read accepts either form.
        return root.toString(2)
    }

    fun read(text: String): Project {
        val root = JSONObject(text)
        val vehicleJson = root.getJSONObject("vehicle")
        val vehicle =
            Vehicle(
                vehicleJson.getString("brand"),
                vehicleJson.getString("model"),
                vehicleJson.optJSONArray("specifications")?.strings() ?: emptyList(),
                vehicleJson.optBoolean("confirmed", false),
            )
        // The folder is only used for photos without a source, for example folder "imgs" and file
        // "a.jpg" give "imgs/a.jpg", and a missing folder gives "/a.jpg".
        val folder = root.optString("photo_folder", "")
        val photos =
            root.getJSONArray("photos").objects().map { photoJson ->
                val source = photoJson.optString("source").ifBlank { "$folder/${photoJson.getString("file")}" }
                // The arguments are positional, so their order must follow Photo's constructor;
                // missing title and topic fall back to the fixed default strings.
                Photo(
                    photoJson.getInt("index"),
                    source,
                    photoJson.optString("title", "Детали автомобиля"),
                    photoJson.optString("topic", "ДЕТАЛИ"),
                    photoJson.optBoolean("wide"),
                    photoJson.point("focal"),
                    photoJson.optDouble("exposure", 1.0).toFloat(),
                    photoJson.optJSONArray("polygon")?.let { array ->
                        (0 until array.length()).map {
                            // Each polygon point is stored as a two-element array of x then y.
                            val pair = array.getJSONArray(it)
                            Point(pair.getDouble(0).toFloat(), pair.getDouble(1).toFloat())
                        }
                    } ?: emptyList(),
                    photoJson.optString("cutout_file").takeIf { it.isNotBlank() },
                    photoJson.optBoolean("confirmed", false),
                    photoJson.optBoolean("fit", false),
                )
            }.map { photo ->
                val source = root.getJSONArray("photos").objects().first { it.getInt("index") == photo.index }
                photo.copy(
                    included = source.optBoolean("included", true), evidence = source.optJSONArray("evidence")?.strings().orEmpty(),
                    uncertainty = source.optJSONArray("uncertainty")?.strings().orEmpty(),
                    cutoutReviewed = source.optBoolean("cutout_reviewed", false),
                    vehicleBounds = source.optJSONObject("vehicle_bounds")?.let { bounds ->
                        Bounds(
                            bounds.getDouble("left").toFloat(), bounds.getDouble("top").toFloat(),
                            bounds.getDouble("right").toFloat(), bounds.getDouble("bottom").toFloat(),
                        )
                    },
                )
            }
        val upgradedPhotos = photos.map { photo ->
            val source = root.getJSONArray("photos").objects().first { it.getInt("index") == photo.index }
            // When no category is stored, it is derived from the photo's topic.
            val category = source.optString("category").ifBlank { PromoCopy.category(photo.topic) }
            // Projects without a headline version get their title regenerated from the category
            val legacy = source.optInt("headline_version", 0) == 0 && photo.evidence.isNotEmpty()
            // For files without headline_version, the default for headlineEdited is false even
            // when the title differs from every label, because the has check fails first.
            photo.copy(
                title = if (legacy) PromoCopy.label(category, PromoCopy.language(photo.title)) else photo.title,
                description = source.optString("analysis_description").ifBlank { if (legacy) photo.title else "" },
                category = category, viewpoint = source.optString("viewpoint", "UNKNOWN"),
                leatherConfirmed = source.optBoolean("leather_confirmed", false),
                benefitFeature = source.optString("benefit_feature"),
                benefitConfidence = source.optDouble("benefit_confidence", 0.0).toFloat(),
                benefitRequiresConfirmation = source.optBoolean("benefit_requires_confirmation", false),
                // Without a stored flag, a title that matches no generated label counts as edited
                headlineEdited = source.optBoolean("headline_edited",
                    source.has("headline_version") && photo.confirmed && listOf("uk", "ru", "en").none { photo.title == PromoCopy.label(category, it, photo.leatherConfirmed) }),
            )
        }
        // A linked map keeps shots in the order keys() returned them.
        val shots = linkedMapOf<String, List<Assignment>>()
        root.optJSONObject("shots")?.let { shotsJson ->
            for (key in shotsJson.keys()) {
                val assignments =
                    shotsJson.getJSONArray(key).objects().map {
                        // Every assignment field is read with get methods, so a missing key throws
                        // and aborts the whole read.
                        Assignment(
                            it.getInt("photo"),
                            it.getJSONArray("companions").ints(),
                            it.getInt("editorial_pair"),
                            it.getInt("chrome_pair"),
                        )
                    }
                shots[key] = assignments
            }
        }
        // Example: a stored fps of 24 becomes 60, and an absent fps becomes 30, since only 30, 60
        // and 120 pass the check.
        return Project(
            vehicle, upgradedPhotos, shots, root.optString("demo").takeIf { it.isNotBlank() },
            root.optString("id"), root.optLong("updated_at"),
            root.optJSONArray("outputs")?.objects()?.map { SavedVideo(it.getString("style"), it.getString("uri"), it.getLong("created_at")) }.orEmpty(),
            root.optString("analysis_note"), root.optInt("fps", 30).takeIf { it == 30 || it == 60 || it == 120 } ?: 60,
        )
    }
}
