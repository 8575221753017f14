/*
 * Holds what analysis found in one photo, including where the vehicle sits and an optional
 * highlighted feature whose confidence may call for user confirmation.
 */
package com.norvibex.app.analysis

import com.norvibex.app.model.Bounds
import com.norvibex.app.model.Point

data class PhotoFinding(val index: Int, val usable: Boolean, val category: String, val caption: String, val evidence: List<String>, val uncertainty: List<String>, val focal: Point, val wholeVehicle: Boolean, val vehicleBounds: Bounds?, val viewpoint: String, val benefit: BenefitFinding?)

data class BenefitFinding(val feature: String, val headline: String, val confidence: Float, val evidence: String, val needsConfirmation: Boolean)
