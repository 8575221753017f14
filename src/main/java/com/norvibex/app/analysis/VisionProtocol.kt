/*
 * Turns a vision model's JSON reply into validated vehicle and per-photo findings, with fixed
 * category labels in Russian, English or Ukrainian for captions that cannot be trusted.
 * extractResponse runs first on the raw response body and joins its output text, parse validates
 * that text against the photo indices sent in one batch, and merge folds the results of several
 * batches into one finding. Any malformed field in the first two steps becomes a single
 * AnalysisFailure("invalid").
 */
package com.norvibex.app.analysis

import com.norvibex.app.model.BenefitCopy
import com.norvibex.app.model.Bounds
import com.norvibex.app.model.Point
import org.json.JSONObject

internal object VisionProtocol {
    /**
     * Categories a photo's "type" must be one of; any other value makes parse fail.
     */
    private val categories = setOf("EXTERIOR", "INTERIOR", "LIGHTS", "PANORAMA", "AUDIO", "SEATS", "COCKPIT", "TRUNK", "DETAIL", "OTHER", "WHEELS")
    /**
     * Captions that match are replaced by a neutral label: numbers with power or distance units,
     * years 19xx or 20xx, engine volumes such as "2.0 l", drivetrain terms and heating words.
     */
    private val forbidden = Regex("(?iu)(\\d{2,4}\\s*(hp|л\\.?\\s*с|к\\.?\\s*с|км|km|kw|квт)|\\b(19|20)\\d{2}\\b|[0-9]\\.[0-9]\\s*[lл]|quattro|4[×xх]4|awd|fwd|rwd|heated|подогрев|підігр)")

    /**
     * WHEELS is handled first because it is not in the index list below. An unknown category gives
     * indexOf -1, which is raised to 0, so it gets the exterior label. DETAIL and OTHER share one
     * label.
     */
    fun neutral(category: String, language: String): String = if (category == "WHEELS") {
        when (language) { "ru" -> "Диски и колёса"; "en" -> "Wheels"; else -> "Диски та колеса" }
    } else when (language) {
        "ru" -> listOf("Внешний вид", "Интерьер", "Оптика", "Стеклянная крыша", "Аудиосистема", "Сиденья", "Кокпит", "Багажник", "Детали автомобиля", "Детали автомобиля")
        "en" -> listOf("Exterior", "Interior", "Lights", "Glass roof", "Audio system", "Seats", "Cockpit", "Trunk", "Car details", "Car details")
        else -> listOf("Зовнішній вигляд", "Інтерʼєр", "Оптика", "Скляний дах", "Аудіосистема", "Сидіння", "Кокпіт", "Багажник", "Деталі автомобіля", "Деталі автомобіля")
    }[listOf("EXTERIOR", "INTERIOR", "LIGHTS", "PANORAMA", "AUDIO", "SEATS", "COCKPIT", "TRUNK", "DETAIL", "OTHER").indexOf(category).coerceAtLeast(0)]

    /**
     * EXTERIOR becomes BODY or КУЗОВ, and DETAIL and OTHER become a shorter plural form; every
     * other label is uppercased and cut to 18 characters.
     */
    fun topic(category: String, language: String): String =
        if (category == "EXTERIOR") (if (language == "en") "BODY" else "КУЗОВ")
        else neutral(category, language).uppercase().let {
            if (category in setOf("DETAIL", "OTHER")) when (language) { "en" -> "DETAILS"; "ru" -> "ДЕТАЛИ"; else -> "ДЕТАЛІ" } else it
        }.take(18)

    /**
     * Every photo must carry an index from indices and a known type; a failed require or a missing
     * key becomes AnalysisFailure("invalid").
     */
    fun parse(text: String, indices: Set<Int>, language: String): VehicleFinding = try {
        val root = JSONObject(text)
        val v = root.getJSONObject("vehicle")
        val arr = root.getJSONArray("photos")
        val photos = (0 until arr.length()).map { p ->
            val o = arr.getJSONObject(p)
            val index = o.getInt("index")
            require(index in indices)
            val type = o.getString("type")
            require(type in categories)
            val confidence = o.confidence("confidence")
            val evidence = o.strings("visible_evidence")
            val uncertainty = o.strings("uncertainty").toMutableList()
            var caption = o.clean("caption", 100)
            // A panorama below 0.80 confidence takes the DETAIL label, but category still records
            // PANORAMA.
            val effectiveType = if (type == "PANORAMA" && confidence < 0.80) "DETAIL" else type
            val neutralLabel = neutral(effectiveType, language)
            // A blank caption, low confidence, no evidence or a forbidden term swaps in the
            // neutral label. "[REVIEW]" is added only if the model gave no uncertainty note.
            if (caption.isBlank() || confidence < 0.70 || evidence.isEmpty() || forbidden.containsMatchIn(caption)) {
                caption = neutralLabel
                if (uncertainty.isEmpty()) uncertainty.add("[REVIEW]")
            }
            val focal = o.getJSONObject("focal")
            // Only EXTERIOR photos can be whole-vehicle shots, and bounds and viewpoint are kept
            // only for those.
            val wholeVehicle = o.getBoolean("whole_vehicle") && type == "EXTERIOR"
            val viewpoint = o.optString("viewpoint", "UNKNOWN")
            require(viewpoint in setOf("FRONT", "FRONT_THREE_QUARTER", "SIDE", "REAR_THREE_QUARTER", "REAR", "UNKNOWN"))
            val bounds = if (o.isNull("vehicle_bounds")) null else o.getJSONObject("vehicle_bounds").let {
                // Bounds are checked for order even when they will be dropped, so inverted bounds
                // fail the whole reply.
                Bounds(it.normalized("left"), it.normalized("top"), it.normalized("right"), it.normalized("bottom")).also {
                    require(it.right > it.left && it.bottom > it.top)
                }
            }
            val benefit = o.optJSONObject("benefit")?.let {
                val feature = it.getString("feature")
                require(feature in BenefitCopy.features)
                val benefitConfidence = it.normalized("confidence")
                val basis = it.clean("visible_basis", 240)
                // A weak benefit, a blank basis or a feature that BenefitCopy does not allow for
                // this type gives no benefit; the photo itself is kept.
                if (benefitConfidence < 0.70f || basis.isBlank() || !BenefitCopy.compatible(feature, type)) null
                else BenefitFinding(
                    feature,
                    BenefitCopy.headline(feature, it.clean("headline", 100), language),
                    benefitConfidence,
                    basis,
                    it.getBoolean("requires_confirmation") || feature in BenefitCopy.materialFeatures
                )
            }
            val upholstery = o.optJSONObject("upholstery")?.let {
                val appearance = it.getString("appearance")
                require(appearance in setOf("LEATHER_LIKE", "FABRIC", "MIXED", "UNKNOWN"))
                val upholsteryConfidence = it.normalized("confidence")
                val basis = it.clean("visible_basis", 240)
                // Upholstery counts only on SEATS or INTERIOR photos, with at least 0.75
                // confidence and a known appearance.
                if (type !in setOf("SEATS", "INTERIOR") || upholsteryConfidence < 0.75f || basis.isBlank() || appearance == "UNKNOWN") null
                else {
                    val feature = when (appearance) {
                        "LEATHER_LIKE" -> "LEATHER_INTERIOR"
                        "FABRIC" -> "FABRIC_INTERIOR"
                        else -> "COMBINED_UPHOLSTERY"
                    }
                    BenefitFinding(
                        feature,
                        BenefitCopy.fallback(feature, language),
                        upholsteryConfidence,
                        basis,
                        appearance == "LEATHER_LIKE" || appearance == "MIXED"
                    )
                }
            }
            // A qualifying upholstery finding takes precedence over the reported benefit
            val finalBenefit = upholstery ?: benefit

            PhotoFinding(
                index = index,
                usable = o.getBoolean("usable") && type != "OTHER",
                category = type,
                caption = caption,
                evidence = evidence,
                uncertainty = uncertainty,
                focal = Point(focal.normalized("x"), focal.normalized("y")),
                wholeVehicle = wholeVehicle,
                vehicleBounds = if (wholeVehicle) bounds else null,
                viewpoint = if (type == "EXTERIOR") viewpoint else "UNKNOWN",
                benefit = finalBenefit
            )
        }
        // Matching both the set and the size rejects a reply that repeats one index or leaves one
        // out.
        require(photos.map { it.index }.toSet() == indices && photos.size == indices.size)
        val vehicleConfidence = v.getDouble("confidence")
        require(vehicleConfidence.isFinite() && vehicleConfidence in 0.0..1.0)
        var brand = v.clean("brand", 60)
        var model = v.clean("model", 60)
        var basis = v.clean("visible_basis", 600)
        // Model names are compared without hyphens or spaces, so "X-Trail" and "x trail" both
        // match. The pair goes into basis and the model is left blank.
        if (brand.equals("Nissan", true) && model.lowercase().replace("-", "").replace(" ", "") in setOf("rogue", "xtrail")) {
            basis = "Nissan Rogue / X-Trail · $basis"
            model = ""
        }
        VehicleFinding(
            brand = brand,
            model = if (vehicleConfidence >= 0.75) model else "",
            basis = basis,
            mixed = root.getBoolean("mixed_vehicles"),
            photos = photos,
            confidence = vehicleConfidence
        )
    } catch (failure: AnalysisFailure) {
        // Rethrown as is, so the generic catch below does not replace a specific failure.
        throw failure
    } catch (e: Exception) {
        throw AnalysisFailure("invalid")
    }

    /**
     * org.json isNull is also true for a missing key, so an absent field reads as "".
     */
    private fun JSONObject.clean(key: String, max: Int) = if (isNull(key)) "" else getString(key).trim().take(max)
    /**
     * Each entry is cut to 240 characters, and at most the first six are kept.
     */
    private fun JSONObject.strings(key: String): List<String> = getJSONArray(key).let { array ->
        (0 until array.length()).map { array.getString(it).take(240) }
    }.take(6)
    private fun JSONObject.normalized(key: String): Float = confidence(key).toFloat()
    private fun JSONObject.confidence(key: String): Double = getDouble(key).also {
        require(it.isFinite() && it in 0.0..1.0)
    }

    fun extractResponse(body: String): String = try {
        val root = JSONObject(body)
        // Anything other than a completed response, including a missing status, fails.
        if (root.optString("status") != "completed") throw AnalysisFailure("invalid")
        val output = root.getJSONArray("output")
        val texts = mutableListOf<String>()
        for (i in 0 until output.length()) {
            val item = output.getJSONObject(i)
            // Only message items are read. Output text is joined in order with no separator, and
            // any refusal part fails the whole response.
            if (item.optString("type") != "message") continue
            val content = item.getJSONArray("content")
            for (j in 0 until content.length()) {
                val part = content.getJSONObject(j)
                when (part.optString("type")) {
                    "refusal" -> throw AnalysisFailure("invalid")
                    "output_text" -> texts.add(part.getString("text"))
                }
            }
        }
        require(texts.isNotEmpty())
        texts.joinToString("")
    } catch (failure: AnalysisFailure) {
        throw failure
    } catch (e: Exception) {
        throw AnalysisFailure("invalid")
    }

    fun merge(batches: List<VehicleFinding>): VehicleFinding {
        require(batches.isNotEmpty())
        // Prefers batches that name a brand, with 0.1 added when a model is also named: 0.80 with
        // a model scores 0.90 and beats 0.85 without one. If no batch names a brand, the first
        // batch is used.
        val best = batches.filter { it.brand.isNotBlank() }
            .maxByOrNull { it.confidence + if (it.model.isNotBlank()) 0.1 else 0.0 } ?: batches.first()
        val brands = batches.map { it.brand.normalizeKey() }.filter { it.isNotBlank() }.toSet()
        // Models are compared only among batches with the chosen brand, so one brand with two
        // models also counts as mixed.
        val models = batches.filter { it.brand.normalizeKey() == best.brand.normalizeKey() }
            .map { it.model.normalizeKey() }.filter { it.isNotBlank() }.toSet()
        return best.copy(
            mixed = batches.any { it.mixed } || brands.size > 1 || models.size > 1,
            photos = batches.flatMap { it.photos }
        )
    }

    /**
     * Keeps lowercase letters and digits only: "X-Trail" becomes "xtrail".
     */
    private fun String.normalizeKey() = lowercase().filter { it.isLetterOrDigit() }
}
