/*
 * Decides the layout and pinyin scheme for T9 mode. Switching to t9 forces full pinyin and returns
 * the prior scheme to remember, or null when it already was full pinyin, so the stored one is
 * kept. Switching away restores the remembered scheme, or keeps the current one if none is stored,
 * and resets the memory to "". applyLayoutChange writes the results to Settings.
 */
package app.tellerel.ime

internal object T9ModePolicy {
    const val FULL_PINYIN = "caizi-full-pinyin.jdx"

    fun normalizedLayout(requested: String): String = if (requested == "t9") "t9" else "qwerty"

    fun schemeChangeFor(
        requestedLayout: String,
        currentScheme: String,
        rememberedScheme: String,
    ): Pair<String, String?> {
        return if (normalizedLayout(requestedLayout) == "t9") {
            FULL_PINYIN to currentScheme.takeUnless { it == FULL_PINYIN }
        } else {
            rememberedScheme.ifEmpty { currentScheme } to ""
        }
    }

    fun applyLayoutChange(settings: Settings, requestedLayout: String) {
        val layout = normalizedLayout(requestedLayout)
        settings.layout = layout
        val (scheme, remembered) = schemeChangeFor(
            layout,
            settings.pinyinTable,
            settings.pinyinTableBeforeT9,
        )
        settings.pinyinTable = scheme
        remembered?.let { settings.pinyinTableBeforeT9 = it }
    }

    fun supported(usingPinyin: Boolean, pinyinScheme: String, englishMode: Boolean = false): Boolean {
        return usingPinyin && !englishMode && pinyinScheme == FULL_PINYIN
    }

    fun effectiveLayout(
        requestedLayout: String,
        usingPinyin: Boolean,
        pinyinScheme: String,
        englishMode: Boolean = false,
    ): String {
        // T9 is used only when it is both requested and supported; any other request, including
        // unknown ones, yields qwerty.
        return if (requestedLayout == "t9" && supported(usingPinyin, pinyinScheme, englishMode)) "t9" else "qwerty"
    }
}
