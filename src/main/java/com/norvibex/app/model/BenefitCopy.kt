/*
 * Chooses a short promotional headline for a detected car feature and checks whether that feature
 * may appear under a given photo category. The compatible method pairs each feature with the
 * categories it may label. The headline method cleans the proposed wording and keeps it only if it
 * passes a length check and two pattern filters; otherwise it uses fallback. The fallback method
 * returns a fixed phrase for the language or, for features without one, the PromoCopy label of a
 * matching category. No state is mutable, so calls may come in any order.
 */
package com.norvibex.app.model

object BenefitCopy {
    /**
     * Rejects case-insensitively any model year (19xx or 20xx), number followed by a power,
     * distance or kilowatt unit, engine volume such as 2.0 l, drivetrain term, or superlative or
     * guarantee word, in Russian, Ukrainian and English.
     */
    private val forbidden = Regex("""(?iu)(\b(19|20)\d{2}\b|\d{2,}\s*(hp|л\.?\s*с|км|km|kw|квт)|\d[.,]\d\s*[lл]|quattro|4[×xх]4|awd|fwd|rwd|лучши|найкращ|безупреч|бездоган|идеальн|ідеальн|best|perfect|guarantee|гаранти|гаранто)""")
    /**
     * Rejects wording that only describes the picture, such as a view angle, a red car or "in the
     * photo" phrasing.
     */
    private val description = Regex("""(?iu)(вид\s+(сбоку|спереди|сзади)|вигляд\s+(збоку|спереду|ззаду)|side view|rear view|front view|красн[а-я]+\s+(кроссовер|автомоб)|red (car|suv)|на фото|на знімку|in the photo)""")
    /**
     * Feature codes this copy knows; DETAIL is also treated by compatible as matching any
     * category.
     */
    val features = setOf("EXTERIOR_DESIGN","WHEEL_DESIGN","ALLOY_WHEELS","TIRE_TREAD","LIGHTS","LEATHER_INTERIOR","LEATHER_TRIM","FABRIC_INTERIOR","COMBINED_UPHOLSTERY","INTERIOR_DESIGN","PANORAMIC_ROOF","SUNROOF","AUDIO_SYSTEM","BRANDED_AUDIO","FRONT_SEATS","REAR_SEATS","MULTIFUNCTION_STEERING","DIGITAL_CLUSTER","CENTRAL_DISPLAY","CLIMATE_CONTROLS","TRUNK_SPACE","PARKING_SENSORS","CAMERA","DETAIL")
    val materialFeatures = setOf("LEATHER_INTERIOR", "LEATHER_TRIM")

    /**
     * Unlisted features fall to false, so for example CAMERA with EXTERIOR is true but CAMERA with
     * INTERIOR is false.
     */
    fun compatible(feature: String, category: String): Boolean = when {
        // This branch comes first, so DETAIL on either side overrides every narrower rule below.
        category == "DETAIL" || feature == "DETAIL" -> true
        feature == "LIGHTS" -> category in setOf("LIGHTS", "EXTERIOR")
        feature == "FABRIC_INTERIOR" -> category in setOf("SEATS", "INTERIOR")
        feature == "TIRE_TREAD" -> category in setOf("WHEELS", "EXTERIOR")
        feature == "LEATHER_INTERIOR" -> category in setOf("SEATS", "INTERIOR")
        feature == "EXTERIOR_DESIGN" -> category == "EXTERIOR"
        feature == "SUNROOF" -> category in setOf("PANORAMA", "INTERIOR")
        feature == "ALLOY_WHEELS" -> category in setOf("WHEELS", "EXTERIOR")
        feature == "AUDIO_SYSTEM" -> category in setOf("AUDIO", "INTERIOR")
        feature == "PANORAMIC_ROOF" -> category in setOf("PANORAMA", "INTERIOR")
        feature == "TRUNK_SPACE" -> category == "TRUNK"
        feature == "LEATHER_TRIM" -> category in setOf("SEATS", "INTERIOR", "COCKPIT")
        feature == "REAR_SEATS" -> category in setOf("SEATS", "INTERIOR")
        feature == "WHEEL_DESIGN" -> category in setOf("WHEELS", "EXTERIOR")
        feature == "PARKING_SENSORS" -> category == "EXTERIOR"
        feature == "BRANDED_AUDIO" -> category in setOf("AUDIO", "INTERIOR")
        feature == "FRONT_SEATS" -> category in setOf("SEATS", "INTERIOR")
        feature == "COMBINED_UPHOLSTERY" -> category in setOf("SEATS", "INTERIOR")
        feature == "CAMERA" -> category == "EXTERIOR"
        feature in setOf("CLIMATE_CONTROLS", "MULTIFUNCTION_STEERING", "INTERIOR_DESIGN", "CENTRAL_DISPLAY", "DIGITAL_CLUSTER") -> category in setOf("COCKPIT", "INTERIOR")
        else -> false
    }

    fun headline(feature: String, proposed: String, language: String): String {
        // Material features always use the fixed fallback headline
        if (feature in materialFeatures) return fallback(feature, language)
        // Collapses whitespace runs, trims, then strips surrounding straight and typographic
        // quotes, so "  «Panoramic   roof»  " becomes "Panoramic roof".
        val clean = proposed.replace(Regex("\\s+")," ").trim().trim('"','«','»','“','”')
        // Length is measured after cleaning: "Panoramic roof" (14 characters) is kept, while "Best
        // SUV" hits the forbidden pattern and "Ok" is too short, so both get the fallback.
        return if (clean.length in 3..48 && !forbidden.containsMatchIn(clean) && !description.containsMatchIn(clean)) clean else fallback(feature, language)
    }

    fun fallback(feature: String, language: String): String {
        // Russian and English take slots 1 and 2; any other code, including an unknown one, takes
        // slot 0.
        val index = when(language){"ru"->1 "en"->2 else->0}
        val fallbackWords = mapOf(
            "WHEEL_DESIGN" to listOf("Виразні диски", "Стильные диски", "Distinctive wheels"),
            "ALLOY_WHEELS" to listOf("Легкосплавні диски", "Легкосплавные диски", "Alloy wheels"),
            "TIRE_TREAD" to listOf("Виразний протектор", "Выразительный протектор", "Distinctive tread"),
            "LEATHER_INTERIOR" to listOf("Шкіряний салон", "Кожаный салон", "Leather interior"),
            "LEATHER_TRIM" to listOf("Шкіряне оздоблення", "Кожаная отделка", "Leather trim"),
            "FABRIC_INTERIOR" to listOf("Тканинний салон", "Тканевый салон", "Fabric interior"),
            "COMBINED_UPHOLSTERY" to listOf("Комбінований салон", "Комбинированный салон", "Mixed-material interior"),
            "PANORAMIC_ROOF" to listOf("Панорамний дах", "Панорамная крыша", "Panoramic roof"),
            "SUNROOF" to listOf("Скляний люк", "Стеклянный люк", "Glass sunroof"),
            "FRONT_SEATS" to listOf("Деталі передніх сидінь", "Детали передних сидений", "Front seat details"),
            "REAR_SEATS" to listOf("Простір заднього ряду", "Пространство заднего ряда", "Rear seat space"),
            "CENTRAL_DISPLAY" to listOf("Мультимедійний екран", "Мультимедийный экран", "Multimedia display"),
            "DIGITAL_CLUSTER" to listOf("Цифрова панель приладів", "Цифровая приборная панель", "Digital instrument cluster"),
            "MULTIFUNCTION_STEERING" to listOf("Мультифункціональне кермо", "Мультифункциональный руль", "Multifunction steering wheel"),
            "CLIMATE_CONTROLS" to listOf("Керування кліматом", "Управление климатом", "Climate controls"),
            "PARKING_SENSORS" to listOf("Паркувальні датчики", "Парковочные датчики", "Parking sensors"),
            "CAMERA" to listOf("Камера для паркування", "Камера для парковки", "Parking camera")
        )
        // Features without their own wording fall back to the label of their photo category
        val words = fallbackWords[feature] ?: return PromoCopy.label(
            when (feature) {
                "LIGHTS" -> "LIGHTS"
                "EXTERIOR_DESIGN" -> "EXTERIOR"
                "AUDIO_SYSTEM" -> "AUDIO"
                "TRUNK_SPACE" -> "TRUNK"
                "INTERIOR_DESIGN" -> "INTERIOR"
                "BRANDED_AUDIO" -> "AUDIO"
                else -> "DETAIL"
            },
            language
        )
        // Every list has three entries, so an index from 0 to 2 is always in range.
        return words[index]
    }
}
