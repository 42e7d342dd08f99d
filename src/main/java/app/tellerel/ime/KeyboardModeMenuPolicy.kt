/*
 * Pure decisions for the keyboard mode menu key. kind picks a menu kind from the enabled flag, the
 * input type and the pinyin table name. label maps that kind to shapeLabel, to auxiliaryLabel or
 * to null. nextShapeMode advances the same three shape states that shapeLabel reads.
 * fullPinyinBubbleOptions turns SchemeCatalog.quickChoices results into scheme-picking keys.
 */
package app.tellerel.ime

/**
 * Labels and state changes for the keyboard mode menu key.
 */
object KeyboardModeMenuPolicy {
    /**
     * LABEL_NORMAL is shared by the plain shape mode and by auxiliary mode when it is off.
     */
    const val LABEL_AUXILIARY = "辅码"
    const val LABEL_SENTENCE = "整句"
    const val LABEL_SINGLE = "单字"
    const val LABEL_NORMAL = "正常"
    const val LABEL_LANGUAGE = "中/英"

    /**
     * Bubble keys for quickly picking a pinyin or shape scheme; empty when fewer than two keys
     * would be shown.
     */
    fun fullPinyinBubbleOptions(
        pinyins: List<SchemeCatalog.Scheme>,
        shapes: List<SchemeCatalog.Scheme>,
        current: String,
        favoritePinyins: Set<String>,
        favoriteShapes: Set<String>,
    ): List<Key> {
        // Only pinyin keys receive current, so selected marks the pinyin option whose file equals
        // it.
        val pinyinKeys = SchemeCatalog.quickChoices(pinyins, current, favoritePinyins).map { option ->
            Key(
                main = option.display,
                action = KeyAction.SHORTCUT_PICK_PINYIN,
                payload = option.file,
                selected = option.file == current,
            )
        }
        // Shape keys are built with an empty current and no selected argument.
        val shapeKeys = SchemeCatalog.quickChoices(shapes, "", favoriteShapes).map { option ->
            Key(
                main = option.display,
                action = KeyAction.SHORTCUT_PICK_SHAPE,
                payload = option.file,
            )
        }
        val merged = pinyinKeys + shapeKeys
        // One pinyin option and no shapes give an empty list, so a single choice never forms a
        // bubble.
        return if (merged.size < 2) emptyList() else merged
    }

    /**
     * This is a case-sensitive substring test on the table name.
     */
    fun isDoublePinyin(pinyinTable: String): Boolean = pinyinTable.contains("double")

    /**
     * Reverse lookup uses the auxiliary page only for pinyin input with a double pinyin table and
     * auxiliary codes enabled.
     */
    fun reverseUsesAuxiliary(usingPinyin: Boolean, pinyinTable: String, auxiliaryEnabled: Boolean): Boolean =
        usingPinyin && isDoublePinyin(pinyinTable) && auxiliaryEnabled

    enum class Kind { LANGUAGE, SHAPE_MODE, AUXILIARY }

    /**
     * The checks run in order, so a disabled menu is LANGUAGE even for shape input.
     */
    fun kind(enabled: Boolean, usingPinyin: Boolean, pinyinTable: String): Kind = when {
        !enabled -> Kind.LANGUAGE
        !usingPinyin -> Kind.SHAPE_MODE
        isDoublePinyin(pinyinTable) -> Kind.AUXILIARY
        else -> Kind.LANGUAGE
    }

    /** Label for the current shape-mode candidate order. */
    fun shapeLabel(smartSentence: Boolean, candidateOrder: String): String = when {
        smartSentence -> LABEL_SENTENCE
        // smartSentence wins over candidateOrder.
        candidateOrder == "single_first" -> LABEL_SINGLE
        else -> LABEL_NORMAL
    }

    fun auxiliaryLabel(auxiliaryEnabled: Boolean): String =
        if (auxiliaryEnabled) LABEL_AUXILIARY else LABEL_NORMAL

    fun label(
        enabled: Boolean,
        usingPinyin: Boolean,
        pinyinTable: String,
        smartSentence: Boolean,
        candidateOrder: String,
        auxiliaryEnabled: Boolean,
    ): String? = when (kind(enabled, usingPinyin, pinyinTable)) {
        // Null means the key shows no mode label.
        Kind.LANGUAGE -> null
        Kind.SHAPE_MODE -> shapeLabel(smartSentence, candidateOrder)
        Kind.AUXILIARY -> auxiliaryLabel(auxiliaryEnabled)
    }

    data class ShapeMode(val smartSentence: Boolean, val singleFirst: Boolean)

    /** Cycles sentence → single-first → normal → sentence. */
    fun nextShapeMode(smartSentence: Boolean, candidateOrder: String): ShapeMode = when {
        /**
         * smartSentence true with any order moves to single-first; singleFirst true corresponds to
         * the "single_first" order that shapeLabel checks.
         */
        smartSentence -> ShapeMode(smartSentence = false, singleFirst = true)
        candidateOrder == "single_first" -> ShapeMode(smartSentence = false, singleFirst = false)
        else -> ShapeMode(smartSentence = true, singleFirst = false)
    }
}
