/*
 * Maps free-form shot topics to category keys, guesses a text's language from its letters, and
 * picks a short caption for a category in that language. The category keys from category() and the
 * "uk", "ru" and "en" codes from language() are the values label() switches on.
 */
package com.norvibex.app.model

object PromoCopy {
    /**
     * Cyrillic fragments match anywhere in the uppercased topic, but English topics must match
     * exactly and case-sensitively. Branches run top-down, so "ПАНОРАМА САЛОНУ" yields PANORAMA,
     * not INTERIOR.
     */
    fun category(topic: String): String = when {
        "КУЗОВ" in topic.uppercase() || topic == "BODY" -> "EXTERIOR"
        "ОПТИ" in topic.uppercase() || topic == "LIGHTS" -> "LIGHTS"
        "ПАНОР" in topic.uppercase() || "ДАХ" in topic.uppercase() || "КРЫШ" in topic.uppercase() || topic == "GLASS ROOF" -> "PANORAMA"
        "АУД" in topic.uppercase() || topic == "AUDIO SYSTEM" -> "AUDIO"
        "КОКП" in topic.uppercase() || topic == "COCKPIT" -> "COCKPIT"
        "БАГАЖ" in topic.uppercase() || topic == "TRUNK" -> "TRUNK"
        "СИД" in topic.uppercase() || topic == "SEATS" -> "SEATS"
        "САЛОН" in topic.uppercase() || "ІНТЕР" in topic.uppercase() || topic == "INTERIOR" -> "INTERIOR"
        "ДИСК" in topic.uppercase() || topic == "WHEELS" -> "WHEELS"
        else -> "DETAIL"
    }

    fun language(text: String): String {
        val ukrainianLetters = "іїєґІЇЄҐ"
        // Letters unique to Ukrainian win, so any text containing one of them counts as Ukrainian.
        if (text.any { it in ukrainianLetters }) return "uk"
        // Any other Cyrillic code point gives Russian. Everything else, including empty text,
        // falls to English.
        if (text.any { it.code in 0x0400..0x052F }) return "ru"
        return "en"
    }

    /**
     * Короткий ярлык для категории кадра на нужном языке; неизвестная категория
     * получает общий ярлык про внимание к деталям.
     */
    fun label(category: String, language: String, leather: Boolean = false): String {
        if (category == "WHEELS") return BenefitCopy.fallback("WHEEL_DESIGN", language)
        // The leather override covers only INTERIOR and SEATS, and any language other than ru or
        // en gets the Ukrainian text.
        if (leather && category in setOf("INTERIOR", "SEATS")) {
            return when (language) {
                "ru" -> "Кожаный салон"
                "en" -> "Leather interior"
                else -> "Шкіряний салон"
            }
        }
        val keys = listOf("EXTERIOR", "INTERIOR", "LIGHTS", "PANORAMA", "AUDIO", "SEATS", "COCKPIT", "TRUNK")
        // An unknown category such as "DETAIL" gets index 8, the extra last entry. Each list must
        // keep the order of keys plus that entry.
        val idx = keys.indexOf(category).let { if (it >= 0) it else 8 }
        return when (language) {
            "ru" -> listOf("Современный внешний вид", "Стильный салон", "Стильная оптика", "Панорамная крыша",
                "Аудиосистема", "Продуманный интерьер", "Всё под контролем", "Практичное пространство",
                "Внимание к деталям")[idx]
            "en" -> listOf("Modern exterior", "Stylish interior", "Distinctive lights", "Panoramic roof",
                "Audio system", "Thoughtful interior", "In control", "Practical space", "Attention to detail")[idx]
            else -> listOf("Сучасний зовнішній вигляд", "Стильний салон", "Стильна оптика", "Панорамний дах",
                "Аудіосистема", "Продуманий інтерʼєр", "Усе під контролем", "Практичний простір", "Увага до деталей")[idx]
        }
    }
}
