/*
 * Checks and normalizes settings lines from a backup before they are restored. plan splits each
 * line into kind, key and value, skips keys that belong to this device, and passes the rest to
 * normalize; every line it rejects is counted as invalid. normalize maps a skin-scoped key to its
 * base key and tries the skin float, boolean and string rules first, then the global booleans,
 * then the per-key int and string whitelists. Values are clamped, replaced or rejected according
 * to each key's rule. unescapeMultiline reverses escapeMultiline and is applied to advanced_text.
 */
package app.tellerel.ime

internal object BackupSettingsPolicy {
    /**
     * Skin ids accepted both as the value of "skin" and as the suffix of skin-scoped keys.
     */
    private val skinIds = Skin.ALL.map { it.id }.toSet()
    /**
     * plan skips these keys, and DEVICE_ONLY below, without counting them as invalid, so a restore
     * leaves the current values in place.
     */
    val LOCAL_COUNTERS = setOf(
        "user_data_generation",
        "external_fonts_generation",
        "quick_symbols_generation",
    )
    val DEVICE_ONLY = setOf(
        "workshop_size_migration",
        "shape_sentence_notice_shown",
        "external_fonts_enabled",
        "external_fonts_disabled",
        "ai_polish_enabled",
        "ai_polish_base",
        "ai_polish_model",
        "ai_polish_profiles",
        "ai_prompts_seeded_v1",
        "ai_predict_enabled",
        "ai_prediction_learning_pinyin",
        "ai_prediction_learning_shape",
        "recent_emojis",
    )
    /**
     * Global flags, accepted only with kind "bool" and only under their plain name; a skin-scoped
     * form such as "auto_select.skin.<id>" is rejected.
     */
    private val booleanKeys = setOf(
        "shape_phrase_association_enabled",
        "pinyin_phrase_association_enabled",
        "auto_select",
        "shape_second_third_selection",
        "shape_free_wildcard",
        "punctuation_commit",
        "shape_thirty_key_mode",
        "shape_repeat_input",
        "shape_long_words_skip_sentence",
        "prefix_hints",
        "auto_adjust",
        "search_non_general_on_empty",
        "persistent_frequency",
        "supplemental_enabled",
        "supplemental_postposed",
        "lexicon_emoji",
        "lexicon_kaomoji",
        "lexicon_english",
        "latest_lexicon_enabled",
        "syllable_separator",
        "grammar_enabled",
        "neural_rerank_enabled",
        "pinyin_auxiliary_enabled",
        "shape_smart_sentence",
        "double_pinyin_lexicon_abbreviations_enabled",
        "double_pinyin_user_abbreviations_enabled",
        "key_sound",
        "key_vibrate",
        "key_popup_preview",
        "sub_swipe_up",
        "sub_swipe_down",
        "sub_long_press",
        "slide_cursor",
        "double_pinyin_display_pinyin",
        "using_pinyin",
        "collapse_keyboard_by_default",
        "prefer_system_candidate_font",
        "symbol_smart_pairing",
        "additional_keyboard_menu",
        "shape_phrase_frequency",
        "follow_system_theme",
        "voice_input_enabled",
    )
    /**
     * Unlike booleanKeys, these may appear plain or scoped to a skin.
     */
    private val skinBooleanKeys = setOf("show_secondary_labels")

    // Each rule is (default, minimum, maximum).
    private val skinFloatRules = mapOf(
        "keyboard_height" to Triple(0.62f, 0.30f, 0.85f),
        "keyboard_lift" to Triple(0f, 0f, 0.30f),
        "candidate_bar_height" to Triple(0.15f, 0.08f, 0.26f),
        "candidate_text_scale" to Triple(0.50f, 0.35f, 0.62f),
        "key_text_scale" to Triple(0.42f, 0.32f, 0.55f),
        "code_text_scale" to Triple(0.62f, 0.45f, 0.85f),
    )
    /**
     * Values are checked by normalizeSkinString, plain or skin-scoped.
     */
    private val skinStringKeys = setOf(
        "candidate_text_color",
        "candidate_code_color",
        "primary_candidate_background",
        "pressed_key_background",
        "key_bubble_background",
        "secondary_label_overrides_v1",
        "english_secondary_label_overrides_v1",
    )

    /**
     * Duplicate keys are all kept, in input order. For example "bool\tauto_select\tyes" is counted
     * invalid because only "true" and "false" parse, while "int\tuser_data_generation\t5" is
     * dropped without being counted.
     */
    fun plan(lines: List<String>): RestorePlan {
        val values = mutableListOf<Pair<String, RestoredSetting>>()
        var invalid = 0
        for (line in lines) {
            val fields = line.split('\t')
            // A raw tab inside a value yields more than three fields and makes the line invalid,
            // which is why escapeMultiline escapes tabs.
            val normalized = if (fields.size == 3) {
                val (kind, key, value) = fields
                // continue leaves the line out of both values and the invalid count.
                if (key in LOCAL_COUNTERS || key in DEVICE_ONLY) continue
                normalize(kind, key, value)?.let { key to it }
            } else {
                null
            }
            if (normalized == null) {
                invalid++
            } else values += normalized
        }
        return RestorePlan(values, invalid)
    }

    /**
     * Returns null for an unknown key, a kind that does not exactly match the key's type, or a
     * value that fails to parse or validate.
     */
    fun normalize(kind: String, key: String, raw: String): RestoredSetting? {
        // For example "keyboard_height.skin.<id>" gives the base "keyboard_height"; a key with no
        // marker is its own base.
        val base = skinBaseKey(key) ?: key
        // Rejects a scoped key whose suffix is not a known skin id, or one that contains the
        // marker more than once, because then the rebuilt key differs.
        if (base != key && !validSkinScopedKey(key, base)) return null
        skinFloatRules[base]?.let { (default, min, max) ->
            if (base != key && base !in skinFloatRules) return null
            if (kind != "float") return null
            // A value that does not parse as a float rejects the setting; a parsed value goes
            // through SettingsValuePolicy.float with the rule's default and bounds.
            return raw.toFloatOrNull()
                ?.let { RestoredSetting.FloatValue(SettingsValuePolicy.float(it, default, min, max)) }
        }
        if (base in skinBooleanKeys) {
            if (kind != "bool") return null
            return strictBoolean(raw)?.let(RestoredSetting::BooleanValue)
        }
        if (base in skinStringKeys) {
            if (kind != "string") return null
            return normalizeSkinString(base, raw)?.let(RestoredSetting::StringValue)
        }
        // Only skin keys may be scoped, so any remaining scoped key is rejected here.
        if (base != key) return null
        if (key in booleanKeys) {
            if (kind != "bool") return null
            return strictBoolean(raw)?.let(RestoredSetting::BooleanValue)
        }
        // Each helper returns null on a kind mismatch or an unknown key, so at most one of them
        // yields a value.
        intValue(key, kind, raw)?.let { return RestoredSetting.IntValue(it) }
        stringValue(key, kind, raw)?.let { return RestoredSetting.StringValue(it) }
        return null
    }

    /**
     * Most keys are clamped, so candidate_count 20 becomes 15. The length keys instead fall back
     * to 0 for anything outside their allowed set, so first_candidate_commit_length 3 becomes 0. A
     * non-integer raw value rejects the setting.
     */
    private fun intValue(key: String, kind: String, raw: String): Int? {
        if (kind != "int") return null
        val value = raw.toIntOrNull() ?: return null
        return when (key) {
            "pinyin_code_display", "code_display", "shape_code_display" ->
                value.coerceIn(Settings.CODE_IN_BAR, Settings.CODE_IN_BOTH)
            "candidate_count", "shape_candidate_count",
            "pinyin_candidate_count" -> value.coerceIn(3, 15)
            "auto_phrase_after" -> value.coerceIn(1, 5)
            "shape_auto_phrase_after" -> value.coerceIn(1, 5)
            "frequency_after" -> value.coerceIn(1, 5)
            "first_candidate_commit_length" ->
                value.takeIf { it == 0 || it in 4..6 }
                    ?: 0
            "clear_on_no_candidate_code_length" ->
                value.takeIf { it == 0 || it in 2..6 }
                    ?: 0
            "punctuation_commit_from_code_length" ->
                value.takeIf { it == 0 || it in 2..6 }
                    ?: 0
            "key_sound_volume" -> value.coerceIn(0, 100)
            "key_vibrate_ms" -> value.coerceIn(10, 60)
            "key_repeat_ms" -> RepeatTimingPolicy.normalized(value)
            "key_long_press_ms" -> RepeatTimingPolicy.normalizedLongPress(value)
            "key_double_tap_ms" -> RepeatTimingPolicy.normalizedDoubleTap(value)
            "supplemental_pages" -> value.coerceIn(1, 10)
            "appearance_skin_migration", "scheme_repair" ->
                value.coerceIn(0, 1)
            else -> null
        }
    }

    /**
     * Enumerated keys are not replaced by a default: a value outside the whitelist rejects the
     * whole setting.
     */
    private fun stringValue(key: String, kind: String, raw: String): String? {
        if (kind != "string") return null
        return when (key) {
            "shape_table", "pinyin_table" ->
                raw.takeIf(::safeTableName)
            "shape_candidate_order", "shape_candidate_order_before_single" ->
                raw.takeIf { it in setOf(
                    "fixed",
                    "single_first",
                    "frequency",
                ) }
            "auto_phrase_mode", "shape_auto_phrase_mode" ->
                raw.takeIf { it in setOf(
                    "save_selected",
                    "paged_selection",
                    "session",
                    "disabled",
                ) }
            "layout" ->
                raw.takeIf { it == "qwerty" || it == "t9" }
            "shape_sentence_mode" ->
                raw.takeIf { it == "full" || it == "two_code" }
            "simple_bw_layout" ->
                raw.takeIf { it in setOf("wide", "classic") }
            "quick_symbols_source" ->
                raw.takeIf { it in Settings.QUICK_SYMBOLS_SOURCES }
            "pinyin_table_before_t9" ->
                raw.takeIf { it.isEmpty() || safeTableName(it) }
            "character_scope" ->
                raw.takeIf {
                    it in setOf(
                        "all",
                        "gb18030",
                        "general_standard",
                    )
                }
            "pinyin_auxiliary_table" -> raw.takeIf(PinyinAuxiliaryUiPolicy::validTable)
            "pinyin_auxiliary_mode" -> raw.takeIf(PinyinAuxiliaryUiPolicy::validMode)
            "pinyin_auxiliary_custom_file" ->
                raw.takeIf { it.isEmpty() || PinyinAuxiliaryUiPolicy.validManagedFile(it) }
            "pinyin_auxiliary_trigger" -> raw.takeIf(PinyinAuxiliaryUiPolicy::validTrigger)
            "skin" -> raw.takeIf { it in skinIds }
            "key_sound_style" -> raw.takeIf { it in KeySoundStyle.validIds }
            "advanced_text" -> unescapeMultiline(raw)?.takeIf { it.length <= 65536 }
            else -> null
        }
    }

    /**
     * Colors must be '#' followed by 6 or 8 hex digits, such as "#1A2B3C". Label overrides must be
     * at most 16384 characters and decode without error.
     */
    private fun normalizeSkinString(key: String, raw: String): String? {
        return when (key) {
            "candidate_text_color",
            "candidate_code_color",
            "primary_candidate_background",
            "pressed_key_background",
            "key_bubble_background" ->
                raw.takeIf { it.matches(Regex("#[0-9A-Fa-f]{6}([0-9A-Fa-f]{2})?")) }
            "secondary_label_overrides_v1",
            "english_secondary_label_overrides_v1" ->
                raw.takeIf { it.length <= 16384 && SecondaryLabelCodec.decode(it).isSuccess }
            else -> null
        }
    }

    // Skin-scoped keys look like "<base>.skin.<skin id>".
    private fun skinBaseKey(key: String): String? {
        val marker = ".skin."
        // A key that starts with the marker has index 0, so it is treated as a plain key.
        val index = key.indexOf(marker)
        return if (index > 0) key.substring(0, index) else null
    }

    private fun validSkinScopedKey(key: String, base: String): Boolean {
        // The id is taken after the last marker and the base before the first one; they only
        // rebuild the key when the marker occurs once.
        val id = key.substringAfterLast(".skin.")
        return key == "$base.skin.$id" && id in skinIds
    }

    /**
     * Only the exact lowercase words parse, so "True" or "1" is rejected.
     */
    private fun strictBoolean(raw: String): Boolean? = when (raw) {
        "true" -> true
        "false" -> false
        else -> null
    }

    /**
     * Blocks parent-directory sequences, both path separators and control characters, and caps the
     * length at 255.
     */
    private fun safeTableName(value: String): Boolean {
        if (value.length > 255 || value.contains("..") ||
            value.contains('/') ||
            value.contains('\\') ||
            value.any(Char::isISOControl)
        ) {
            return false
        }
        return true
    }

    /**
     * Backslashes are doubled first, so literal text such as a backslash followed by "n" survives
     * a round trip and is not turned into a newline. The output holds no tab or line break, which
     * keeps each setting on one three-field line.
     */
    fun escapeMultiline(value: String): String = buildString {
        for (char in value) when (char) {
            '\\' -> append("\\\\")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            else -> append(char)
        }
    }

    /**
     * Returns null for an unknown escape such as "\x", which makes an advanced_text setting
     * invalid.
     */
    fun unescapeMultiline(value: String): String? {
        val result = StringBuilder(value.length)
        var index = 0
        while (index < value.length) {
            val char = value[index]
            if (char != '\\') {
                result.append(char)
                index++
                continue
            }
            index++
            if (index >= value.length) return null
            when (value[index]) {
                '\\' -> result.append('\\')
                'n' -> result.append('\n')
                'r' -> result.append('\r')
                't' -> result.append('\t')
                else -> return null
            }
            index++
        }
        return result.toString()
    }
}
