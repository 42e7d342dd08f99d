/*
 * Keeps every input-method setting in one private SharedPreferences file and exposes each as a
 * typed property. Getters supply a default and often clamp or normalize what is stored; setters
 * write through apply(). Construction runs three one-shot migrations, each guarded by its own
 * integer marker key. Size, color and secondary-label settings are stored under per-skin keys
 * built by skinScopedKey from skinId at the time of each call, so changing skinId changes which
 * stored values those getters read. Workshop and imported skins, looked up through WorkshopSkins,
 * supply size and label defaults when the user has stored none.
 */
package app.tellerel.ime

import android.content.Context
import android.graphics.Color

/**
 * 用户设置的持久化层（SharedPreferences）。集中所有可调参数与功能开关，
 * 供输入法核心与设置界面共用；读写缺失键时自动回退到默认值。
 */
class Settings(context: Context) {
    /**
     * Application context. It is used for WorkshopSkins lookups and for reading
     * smallestScreenWidthDp, so this object does not keep the caller's possibly short-lived
     * context reachable.
     */
    private val workshopContext = context.applicationContext
    /**
     * Every key in the companion object lives in this one file. resetToDefaults clears all of it,
     * migration markers included.
     */
    private val prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE)

    /**
     * The three startup passes run in this order on every construction. Each checks its own
     * marker, so after the first run only cheap reads remain, unless prefs were cleared.
     */
    init {
        // A missing marker reads as 0, so a fresh or cleared file takes the branch. Writing 1 in
        // the same edit as the removal keeps the pass from repeating.
        val repair = prefs.getInt(KEY_SCHEME_REPAIR, 0)
        if (repair < 1) {
            // 一次性清除已保存的拼音方案表，回到默认方案。
            prefs.edit()
                .remove(KEY_PINYIN_TABLE)
                .putInt(KEY_SCHEME_REPAIR, 1)
                .apply()
        }
        // Runs before clearUnusedWorkshopSizes, so that pass already sees the keys this one has
        // moved under the active skin's scope.
        migrateAppearanceSettingsToCurrentSkin()
        clearUnusedWorkshopSizes()
    }

    /**
     * Reads an Int for key and limits it to min..max through SettingsValuePolicy.int. If the key
     * was stored with another type, getInt throws. runCatching turns that into the default before
     * the range check. Example: a candidate count stored as a String reads as the given default.
     */
    private fun safeInt(key: String, default: Int, min: Int, max: Int): Int {
        // The default is used twice: as getInt's value for a missing key, and as the fallback when
        // the read throws.
        val value = runCatching { prefs.getInt(key, default) }.getOrDefault(default)
        return SettingsValuePolicy.int(value, min, max)
    }

    /** 一次性清除 SkinSizePolicy 判定为工坊作用域的尺寸键。 */
    private fun clearUnusedWorkshopSizes() {
        // Marker at 1 or more means the cleanup already ran for this prefs file.
        if (prefs.getInt(KEY_WORKSHOP_SIZE_MIGRATION, 0) >= 1) return
        // One editor carries both the removals and the marker, so a single apply() commits them
        // together.
        val editor = prefs.edit()
        // prefs.all.keys is a snapshot of every stored key. SkinSizePolicy chooses which of them
        // to drop, given the base size keys in WORKSHOP_SIZE_KEYS.
        SkinSizePolicy.workshopScopedKeys(prefs.all.keys, WORKSHOP_SIZE_KEYS).forEach {
            editor.remove(it)
        }
        editor.putInt(KEY_WORKSHOP_SIZE_MIGRATION, 1).apply()
    }

    /** 当前正在使用的工坊/导入皮肤；其他皮肤返回 null。 */
    private fun currentWorkshop(): WorkshopSkins.Theme? {
        // Ids without the workshop: or imported: prefix return null without calling WorkshopSkins.
        // Prefixed ids can still yield null when WorkshopSkins.current finds no theme. Each caller
        // then falls back to its built-in default.
        val id = skinId
        return if (id.startsWith("workshop:") || id.startsWith("imported:")) {
            WorkshopSkins.current(workshopContext, id)
        } else null
    }

    /** 读取当前皮肤的尺寸记忆；键缺失或读取失败时返回 null。 */
    private fun storedFloat(key: String): Float? {
        // The contains check makes a missing key return null instead of the NaN passed as
        // getFloat's default. The bounds' resolve then receives null for an unset size.
        if (!prefs.contains(key)) return null
        // A value stored under another type makes getFloat throw. getOrNull turns that into null,
        // which is treated like an unset size.
        return runCatching { prefs.getFloat(key, Float.NaN) }.getOrNull()
    }

    /** 按尺寸边界解析后保存当前皮肤的尺寸。 */
    private fun putSize(baseKey: String, bounds: SkinSizePolicy.Bounds, value: Float) {
        // The value goes through the same bounds the getter uses before it is written. The key is
        // scoped to skinId as it is at the moment of the call.
        prefs.edit().putFloat(skinScopedKey(baseKey), bounds.resolve(value)).apply()
    }

    /**
     * 把全局保存的缩放/配色移到当时选中的皮肤名下，之后各皮肤再各自记忆。
     */
    private fun migrateAppearanceSettingsToCurrentSkin() {
        // A base key that reappears after the marker was written sends the pass through again on
        // the next construction.
        val legacyPresent = SKIN_SCOPED_APPEARANCE_KEYS.any { prefs.contains(it) }
        // A marker without leftover base keys is the only case that returns early.
        val migrated = prefs.getInt(KEY_APPEARANCE_SKIN_MIGRATION, 0) >= 1
        if (migrated && !legacyPresent) return
        // The skin is read straight from prefs and normalized with Skin.byId. The scope these
        // values move into is whatever id that lookup yields, not necessarily the raw stored id.
        val activeSkin = Skin.byId(prefs.getString(KEY_SKIN, Skin.LIGHT_CAPS.id) ?: Skin.LIGHT_CAPS.id).id
        // Snapshot taken before editing, so the loop reads the original values while the editor
        // removes them.
        val values = prefs.all
        val editor = prefs.edit()
        // Example: a global keyboard_height of 0.7f becomes keyboard_height.skin.<id> for the
        // active skin's id, and the global key is removed.
        SKIN_SCOPED_APPEARANCE_KEYS.forEach { base ->
            val value = values[base] ?: return@forEach
            val scoped = skinScopedKey(base, activeSkin)
            // Only Float, Boolean and String values are copied to the scoped key. The base key is
            // removed in every case where it had a value.
            when (value) {
                is Float -> editor.putFloat(scoped, value)
                is Boolean -> editor.putBoolean(scoped, value)
                is String -> editor.putString(scoped, value)
            }
            editor.remove(base)
        }
        // The marker is written in the same edit as the moves. A partially applied migration is
        // not left unmarked.
        editor.putInt(KEY_APPEARANCE_SKIN_MIGRATION, 1).apply()
    }

    /** 按皮肤区分的偏好键；工坊/导入皮肤按完整 id，其余按内置皮肤 id。 */
    private fun skinScopedKey(baseKey: String, targetSkinId: String = skinId) =
        "$baseKey.skin.${
            targetSkinId.takeIf {
                it.matches(Regex("(workshop|imported):[0-9a-f-]{36}"))
            } ?: Skin.byId(targetSkinId).id
        }"

    /** 当前最小屏宽下的键盘主体高度下限。 */
    internal val minKeyboardHeight: Float
        get() = KeyboardGeometry.minKeyboardHeight(
            workshopContext.resources.configuration.smallestScreenWidthDp,
        )

    /** 当前最小屏宽下的候选栏高度下限。 */
    internal val minCandidateBarHeight: Float
        get() = KeyboardGeometry.minCandidateBarHeight(
            workshopContext.resources.configuration.smallestScreenWidthDp,
        )

    /** 键盘高度边界：默认取当前皮肤的默认比例，上限 85%。 */
    internal val keyboardHeightBounds: SkinSizePolicy.Bounds
        get() {
            // The getter recomputes the bounds on every read. The default follows the current
            // skin, the lower limit follows the current smallest screen width, and the upper limit
            // is KeyboardGeometry.MAX_KEYBOARD_HEIGHT_RATIO.
            return SkinSizePolicy.bounds(defaultKeyboardHeight, minKeyboardHeight, KeyboardGeometry.MAX_KEYBOARD_HEIGHT_RATIO)
        }

    /** 当前皮肤的键盘高度；从未设定时用默认比例。 */
    var keyboardHeight: Float
        get() = keyboardHeightBounds.resolve(storedFloat(skinScopedKey(KEY_KEYBOARD_HEIGHT)))
        set(value) = putSize(KEY_KEYBOARD_HEIGHT, keyboardHeightBounds, value)

    /** 当前皮肤的默认高度比例。 */
    private val defaultKeyboardHeight: Float
        get() {
            // A workshop or imported theme's body height ratio wins whenever one is found.
            currentWorkshop()?.let { return it.bodyHeightRatio() }
            // Otherwise WANFANG defaults to 0.775 and every other built-in skin to 0.620 of the
            // reference height.
            return if (skinId == Skin.WANFANG.id) WANFANG_KEYBOARD_HEIGHT else 0.620f
        }

    /** 当前皮肤的键盘抬升：0-30%。 */
    var keyboardLift: Float
        get() = keyboardLiftBounds.resolve(storedFloat(skinScopedKey(KEY_KEYBOARD_LIFT)))
        set(value) = putSize(KEY_KEYBOARD_LIFT, keyboardLiftBounds, value)

    /** 工坊皮肤提供默认抬升，其余默认为 0；当前皮肤也可手动覆盖。 */
    internal val keyboardLiftBounds: SkinSizePolicy.Bounds
        get() {
            // Workshop themes set the default lift. Built-in skins default to 0. The lower limit
            // is always 0 and the upper limit is KeyboardGeometry.MAX_LIFT_RATIO.
            val theme = currentWorkshop()
            // The theme's lift ratio is only the default here. A stored per-skin value still goes
            // through these bounds.
            return SkinSizePolicy.bounds(theme?.liftRatio() ?: 0f, 0f, KeyboardGeometry.MAX_LIFT_RATIO)
        }

    /** 当前皮肤的候选栏高度。 */
    var candidateBarHeight: Float
        get() = candidateBarHeightBounds.resolve(storedFloat(skinScopedKey(KEY_BAR_HEIGHT)))
        set(value) = putSize(KEY_BAR_HEIGHT, candidateBarHeightBounds, value)

    /** 默认 15%（工坊皮肤取其规则值），上限 26%。 */
    internal val candidateBarHeightBounds: SkinSizePolicy.Bounds
        get() {
            // With no workshop theme, or a theme without a bar layout, the default is 0.150.
            val theme = currentWorkshop()
            val ratio = theme?.barLayout()?.heightRatio ?: 0.150f
            // The lower limit comes from minCandidateBarHeight, so it changes with
            // smallestScreenWidthDp on every read.
            return SkinSizePolicy.bounds(ratio, minCandidateBarHeight, KeyboardGeometry.MAX_CANDIDATE_BAR_HEIGHT_RATIO)
        }

    /** 候选栏编码行占比；工坊皮肤取其规则值，否则为 0.34。 */
    val codeRowFraction: Float
        get() = currentWorkshop()?.barLayout()?.codeRowFraction ?: 0.340f

    /** 候选字号系数，35-62%。工坊规则只作为当前皮肤的默认。 */
    var candidateTextScale: Float
        get() = candidateTextScaleBounds.resolve(storedFloat(skinScopedKey(KEY_CANDIDATE_TEXT)))
        set(value) = putSize(KEY_CANDIDATE_TEXT, candidateTextScaleBounds, value)

    /**
     * Candidate text scale: default 0.500 or the workshop bar layout's value, with fixed limits
     * 0.350 and 0.620.
     */
    internal val candidateTextScaleBounds: SkinSizePolicy.Bounds
        get() {
            val theme = currentWorkshop()
            val candidateScale = theme?.barLayout()?.candidateTextScale ?: 0.500f
            // The limits are the same for all skins. Only the default depends on the theme.
            return SkinSizePolicy.bounds(candidateScale, 0.350f, 0.620f)
        }

    /** 编码字号系数，45-85%。 */
    var codeTextScale: Float
        get() = codeTextScaleBounds.resolve(storedFloat(skinScopedKey(KEY_CODE_TEXT)))
        set(value) = putSize(KEY_CODE_TEXT, codeTextScaleBounds, value)

    /**
     * Code text scale: default 0.620 or the workshop bar layout's value, kept within 0.450 to
     * 0.850.
     */
    internal val codeTextScaleBounds: SkinSizePolicy.Bounds
        get() {
            val theme = currentWorkshop()
            val codeScale = theme?.barLayout()?.codeTextScale ?: 0.620f
            return SkinSizePolicy.bounds(codeScale, 0.450f, 0.850f)
        }

    /** 键帽标签系数，32-55%。 */
    var keyTextScale: Float
        get() = keyTextScaleBounds.resolve(storedFloat(skinScopedKey(KEY_KEY_TEXT)))
        set(value) = putSize(KEY_KEY_TEXT, keyTextScaleBounds, value)

    /** 工坊皮肤提供默认档，仍可由用户手动覆盖。 */
    internal val keyTextScaleBounds: SkinSizePolicy.Bounds
        get() {
            // Key label scale: default 0.420 or the theme's keyTextScale(), kept within 0.320 to
            // 0.550 for every skin.
            val theme = currentWorkshop()
            return SkinSizePolicy.bounds(theme?.keyTextScale() ?: 0.420f, 0.320f, 0.550f)
        }

    /** 字码方案编码显示：0 候选行（默认）/ 1 输入区 / 2 两处。 */
    var shapeCodeDisplay: Int
        get() = safeInt(
            KEY_SHAPE_CODE_DISPLAY,
            safeInt(KEY_CODE_DISPLAY, CODE_IN_BAR, CODE_IN_BAR, CODE_IN_BOTH),
            CODE_IN_BAR,
            CODE_IN_BOTH,
        )
        set(v) = prefs.edit().putInt(KEY_SHAPE_CODE_DISPLAY, v.coerceIn(CODE_IN_BAR, CODE_IN_BOTH)).apply()

    /** 拼音方案编码显示；独立于字码，未设定时沿用旧的共用设置。 */
    var pinyinCodeDisplay: Int
        get() = safeInt(
            KEY_PINYIN_CODE_DISPLAY,
            safeInt(KEY_CODE_DISPLAY, CODE_IN_BAR, CODE_IN_BAR, CODE_IN_BOTH),
            CODE_IN_BAR,
            CODE_IN_BOTH,
        )
        set(v) = prefs.edit().putInt(KEY_PINYIN_CODE_DISPLAY, v.coerceIn(CODE_IN_BAR, CODE_IN_BOTH)).apply()

    /** 当前输入方案的编码显示：0 候选行（默认）/ 1 输入区 / 2 两处。 */
    var codeDisplay: Int
        get() = if (usingPinyin) pinyinCodeDisplay else shapeCodeDisplay
        set(v) = if (usingPinyin) { pinyinCodeDisplay = v } else { shapeCodeDisplay = v }

    /** 字码词语联想开关，默认关闭；读取失败时视为关闭。 */
    var shapePhraseAssociationEnabled: Boolean
        get() = runCatching { prefs.getBoolean("shape_phrase_association_enabled", false) }
            .getOrDefault(false)
        set(v) = prefs.edit().putBoolean("shape_phrase_association_enabled", v).apply()

    /**
     * Pinyin counterpart of the shape association switch, under its own key so the two schemes
     * toggle independently. A non-Boolean stored value reads as false through runCatching.
     */
    var pinyinPhraseAssociationEnabled: Boolean
        get() = runCatching { prefs.getBoolean("pinyin_phrase_association_enabled", false) }
            .getOrDefault(false)
        set(v) = prefs.edit().putBoolean("pinyin_phrase_association_enabled", v).apply()

    /** 字码方案候选个数（默认 9，范围 3-15）。 */
    var shapeCandidateCount: Int
        get() = safeInt(KEY_SHAPE_CANDIDATE_COUNT, safeInt(KEY_CANDIDATE_COUNT, 9, 3, 15), 3, 15)
        set(v) = prefs.edit().putInt(KEY_SHAPE_CANDIDATE_COUNT, v.coerceIn(3, 15)).apply()

    /** 拼音方案候选个数；与字码分别保存。 */
    var pinyinCandidateCount: Int
        get() = safeInt(KEY_PINYIN_CANDIDATE_COUNT, safeInt(KEY_CANDIDATE_COUNT, 9, 3, 15), 3, 15)
        set(v) = prefs.edit().putInt(KEY_PINYIN_CANDIDATE_COUNT, v.coerceIn(3, 15)).apply()

    /** 当前输入方案的候选个数。 */
    var candidateCount: Int
        get() = if (usingPinyin) pinyinCandidateCount else shapeCandidateCount
        set(v) = if (usingPinyin) { pinyinCandidateCount = v } else { shapeCandidateCount = v }

    /** 字码词语频次开关，默认关闭。 */
    var shapePhraseFrequency: Boolean
        get() = prefs.getBoolean("shape_phrase_frequency", false)
        set(v) = prefs.edit().putBoolean("shape_phrase_frequency", v).apply()

    /** 拼音自动造词方式，默认 save_selected。 */
    var autoPhraseMode: String
        get() = prefs.getString("auto_phrase_mode", "save_selected") ?: "save_selected"
        set(v) = prefs.edit().putString("auto_phrase_mode", v).apply()

    /** 用户显式启用实验联想模型的学习权限，默认关闭。 */
    var aiPredictionLearningPinyin: Boolean
        get() = prefs.getBoolean("ai_prediction_learning_pinyin", false)
        set(v) = prefs.edit().putBoolean("ai_prediction_learning_pinyin", v).apply()

    /**
     * Shape-scheme learning permission, stored apart from the pinyin one and off until set.
     */
    var aiPredictionLearningShape: Boolean
        get() = prefs.getBoolean("ai_prediction_learning_shape", false)
        set(v) = prefs.edit().putBoolean("ai_prediction_learning_shape", v).apply()

    /** 连续选择几次后保存为自定义短语，默认 2 次，范围 1-5。 */
    var autoPhraseSaveAfter: Int
        get() = safeInt(KEY_AUTO_PHRASE_AFTER, 2, 1, 5)
        set(v) = prefs.edit().putInt(KEY_AUTO_PHRASE_AFTER, v.coerceIn(1, 5)).apply()

    /** 字码自动造词与拼音分开设置，默认 disabled。 */
    var shapeAutoPhraseMode: String
        get() = prefs.getString("shape_auto_phrase_mode", "disabled") ?: "disabled"
        set(v) = prefs.edit().putString("shape_auto_phrase_mode", v).apply()

    /**
     * Shape-scheme count under its own key. It defaults to 2 and is limited to 1-5 on read through
     * safeInt and on write through coerceIn.
     */
    var shapeAutoPhraseSaveAfter: Int
        get() = safeInt(KEY_SHAPE_AUTO_PHRASE_AFTER, 2, 1, 5)
        set(v) = prefs.edit().putInt(KEY_SHAPE_AUTO_PHRASE_AFTER, v.coerceIn(1, 5)).apply()

    /** 成对符号智能配对，默认开启。 */
    var symbolSmartPairing: Boolean
        get() = prefs.getBoolean(KEY_SYMBOL_SMART_PAIRING, true)
        set(v) = prefs.edit().putBoolean(KEY_SYMBOL_SMART_PAIRING, v).apply()

    /** 附加键盘菜单，默认开启。 */
    var additionalKeyboardMenu: Boolean
        get() = prefs.getBoolean(KEY_ADDITIONAL_KEYBOARD_MENU, true)
        set(v) = prefs.edit().putBoolean(KEY_ADDITIONAL_KEYBOARD_MENU, v).apply()

    /** 字码单字前的候选顺序：fixed / single_first / frequency。 */
    var shapeCandidateOrderBeforeSingle: String
        get() = prefs.getString(KEY_SHAPE_ORDER_BEFORE_SINGLE, SHAPE_ORDER_FIXED) ?: SHAPE_ORDER_FIXED
        set(v) = prefs.edit().putString(KEY_SHAPE_ORDER_BEFORE_SINGLE, v.takeIf { it in SHAPE_ORDERS } ?: SHAPE_ORDER_FIXED).apply()

    /** 永久保存字码选词频次，默认开启。 */
    var persistentFrequency: Boolean
        get() = prefs.getBoolean(KEY_PERSISTENT_FREQUENCY, true)
        set(v) = prefs.edit().putBoolean(KEY_PERSISTENT_FREQUENCY, v).apply()

    /** 选择达到该次数后提升频次，默认 2 次，范围 1-5。 */
    var frequencyPromoteAfter: Int
        get() = safeInt(KEY_FREQUENCY_AFTER, 2, 1, 5)
        set(v) = prefs.edit().putInt(KEY_FREQUENCY_AFTER, v.coerceIn(1, 5)).apply()

    /** 开启拼音方案的补充候选。 */
    var supplementalEnabled: Boolean
        get() = prefs.getBoolean(KEY_SUPPLEMENTAL, false)
        set(v) = prefs.edit().putBoolean(KEY_SUPPLEMENTAL, v).apply()

    /** 补充候选放到主候选之后。 */
    var supplementalPostposed: Boolean
        get() = prefs.getBoolean(KEY_SUPPLEMENTAL_POST, true)
        set(v) = prefs.edit().putBoolean(KEY_SUPPLEMENTAL_POST, v).apply()

    /** 后置补充的页数，范围 1-10，默认 9。 */
    var supplementalPostposePages: Int
        get() = safeInt(KEY_SUPPLEMENTAL_PAGES, 9, 1, 10)
        set(v) = prefs.edit().putInt(KEY_SUPPLEMENTAL_PAGES, v.coerceIn(1, 10)).apply()

    /** 是否启用表情词库。 */
    var emojiLexicon: Boolean
        get() = prefs.getBoolean(KEY_EMOJI, true)
        set(v) = prefs.edit().putBoolean(KEY_EMOJI, v).apply()

    /** 最近使用的表情（编解码与记录规则见 [RecentEmojiPolicy]）。 */
    var recentEmojis: List<String>
        get() = RecentEmojiPolicy.parse(prefs.getString(KEY_RECENT_EMOJIS, "").orEmpty())
        set(v) = prefs.edit().putString(KEY_RECENT_EMOJIS, RecentEmojiPolicy.encode(v)).apply()

    /**
     * Read-modify-write: the getter parses the stored string, RecentEmojiPolicy.record returns the
     * new list, and the setter encodes and stores it.
     */
    fun recordRecentEmoji(emoji: String) {
        recentEmojis = RecentEmojiPolicy.record(recentEmojis, emoji)
    }

    /** 是否启用颜文字词库。 */
    var kaomojiLexicon: Boolean
        get() = prefs.getBoolean(KEY_KAOMOJI, false)
        set(v) = prefs.edit().putBoolean(KEY_KAOMOJI, v).apply()

    /** 双拼词库简拼开关，默认关闭。 */
    var doublePinyinLexiconAbbreviationsEnabled: Boolean
        get() = prefs.getBoolean(KEY_DOUBLE_PINYIN_LEXICON_ABBREVIATIONS, false)
        set(v) = prefs.edit().putBoolean(KEY_DOUBLE_PINYIN_LEXICON_ABBREVIATIONS, v).apply()

    /** 切到 T9 前的拼音表。 */
    var pinyinTableBeforeT9: String
        get() = prefs.getString(KEY_PINYIN_TABLE_BEFORE_T9, "") ?: ""
        set(v) = prefs.edit().putString(KEY_PINYIN_TABLE_BEFORE_T9, v).apply()

    /** 英文词库开关。 */
    var englishLexicon: Boolean
        get() = prefs.getBoolean(KEY_ENGLISH_LEXICON, true)
        set(v) = prefs.edit().putBoolean(KEY_ENGLISH_LEXICON, v).apply()

    /** 最新词库开关。 */
    var latestLexiconEnabled: Boolean
        get() = prefs.getBoolean(KEY_LATEST_LEXICON, true)
        set(v) = prefs.edit().putBoolean(KEY_LATEST_LEXICON, v).apply()

    /** 语法引擎开关（默认开）。 */
    var grammarEnabled: Boolean
        get() = prefs.getBoolean(KEY_GRAMMAR, true)
        set(v) = prefs.edit().putBoolean(KEY_GRAMMAR, v).apply()

    /** 候选端侧重排，默认关闭。 */
    var neuralRerankEnabled: Boolean
        get() = prefs.getBoolean(KEY_NEURAL_RERANK, false)
        set(v) = prefs.edit().putBoolean(KEY_NEURAL_RERANK, v).apply()

    /**
     * 单字反查，默认关闭；选择自定义表时必须已有托管文件才视为开启。
     */
    var pinyinAuxiliaryEnabled: Boolean
        get() = runCatching { prefs.getBoolean(KEY_PINYIN_AUXILIARY_ENABLED, false) }
            .getOrDefault(false) &&
            (pinyinAuxiliaryTable != "custom" ||
                pinyinAuxiliaryCustomFile.isNotEmpty())
        set(v) = prefs.edit().putBoolean(KEY_PINYIN_AUXILIARY_ENABLED, v).apply()

    /**
     * Both read and write pass through PinyinAuxiliaryUiPolicy.mode, so stored and returned values
     * follow the same normalization. A wrongly typed value reaches the policy as an empty string,
     * because runCatching plus orEmpty turn it into "".
     */
    var pinyinAuxiliaryMode: String
        get() = PinyinAuxiliaryUiPolicy.mode(
            runCatching { prefs.getString(
                KEY_PINYIN_AUXILIARY_MODE,
                "indirect",
            ) }.getOrNull().orEmpty(),
        )
        set(v) = prefs.edit().putString(KEY_PINYIN_AUXILIARY_MODE, PinyinAuxiliaryUiPolicy.mode(v)).apply()

    /**
     * Defaults to "natural" and is normalized by PinyinAuxiliaryUiPolicy.table in both directions.
     * pinyinAuxiliaryEnabled treats "custom" as on only while pinyinAuxiliaryCustomFile is
     * non-empty.
     */
    var pinyinAuxiliaryTable: String
        get() = PinyinAuxiliaryUiPolicy.table(
            runCatching { prefs.getString(
                KEY_PINYIN_AUXILIARY_TABLE,
                "natural",
            ) }.getOrNull().orEmpty(),
        )
        set(v) = prefs.edit().putString(KEY_PINYIN_AUXILIARY_TABLE, PinyinAuxiliaryUiPolicy.table(v)).apply()

    /**
     * Trigger string, defaulting to "," and normalized by PinyinAuxiliaryUiPolicy.trigger on read
     * and write.
     */
    var pinyinAuxiliaryTrigger: String
        get() = PinyinAuxiliaryUiPolicy.trigger(
            runCatching { prefs.getString(
                KEY_PINYIN_AUXILIARY_TRIGGER,
                ",",
            ) }.getOrNull().orEmpty(),
        )
        set(v) = prefs.edit().putString(KEY_PINYIN_AUXILIARY_TRIGGER, PinyinAuxiliaryUiPolicy.trigger(v)).apply()

    /**
     * Managed custom table file name. An empty result means none, which makes
     * pinyinAuxiliaryEnabled report false while the table is "custom".
     */
    var pinyinAuxiliaryCustomFile: String
        get() = PinyinAuxiliaryUiPolicy.managedFile(
            runCatching { prefs.getString(KEY_PINYIN_AUXILIARY_CUSTOM_FILE, "") }.getOrNull().orEmpty(),
        )
        set(v) = prefs.edit().putString(KEY_PINYIN_AUXILIARY_CUSTOM_FILE, PinyinAuxiliaryUiPolicy.managedFile(v)).apply()

    /**
     * 只接受通过 validManagedFile 校验的托管文件名，并切换到自定义表。
     */
    fun acceptPinyinAuxiliaryImport(file: String) {
        // require throws IllegalArgumentException before anything is written, so a rejected name
        // leaves both keys unchanged.
        require(PinyinAuxiliaryUiPolicy.validManagedFile(file))
        // File and table are written in one edit, so the switch to "custom" lands together with
        // the file name it depends on.
        prefs.edit()
            .putString(KEY_PINYIN_AUXILIARY_CUSTOM_FILE, file)
            .putString(KEY_PINYIN_AUXILIARY_TABLE, "custom")
            .apply()
    }

    /** 字码智能整句开关（默认关）。 */
    var shapeSmartSentence: Boolean
        get() = prefs.getBoolean(KEY_SHAPE_SMART_SENTENCE, false)
        set(v) = prefs.edit().putBoolean(KEY_SHAPE_SMART_SENTENCE, v).apply()

    /** 智能整句提醒只显示一次：首次调用返回 true，之后返回 false。 */
    fun takeSmartSentenceNotice(): Boolean {
        // Once the flag is true, every later call returns false without writing.
        if (prefs.getBoolean(KEY_SHAPE_SENTENCE_NOTICE_SHOWN, false)) return false
        // apply() updates the in-memory values at once, so a second call in the same process
        // already sees true even before the disk write finishes.
        prefs.edit().putBoolean(KEY_SHAPE_SENTENCE_NOTICE_SHOWN, true).apply()
        return true
    }

    /** 字码整句方式：full=全码整句（默认），two_code=二字见词整句。 */
    var shapeSentenceMode: String
        get() = if (prefs.getString(KEY_SHAPE_SENTENCE_MODE, "full") == "two_code") "two_code" else "full"
        set(v) = prefs.edit().putString(KEY_SHAPE_SENTENCE_MODE, if (v == "two_code") "two_code" else "full").apply()

    /** 双拼用户词简拼开关，默认关闭。 */
    var doublePinyinUserAbbreviationsEnabled: Boolean
        get() = prefs.getBoolean(KEY_DOUBLE_PINYIN_USER_ABBREVIATIONS, false)
        set(v) = prefs.edit().putBoolean(KEY_DOUBLE_PINYIN_USER_ABBREVIATIONS, v).apply()

    /** 按键音开关（默认关闭）。 */
    var keySound: Boolean
        get() = prefs.getBoolean(KEY_SOUND, false)
        set(v) = prefs.edit().putBoolean(KEY_SOUND, v).apply()

    /** 按键音样式，默认 SYSTEM。 */
    var keySoundStyle: String
        get() = KeySoundStyle.fromId(prefs.getString(KEY_SOUND_STYLE, KeySoundStyle.SYSTEM.id)).id
        set(v) = prefs.edit().putString(KEY_SOUND_STYLE, KeySoundStyle.fromId(v).id).apply()

    /** 按键音音量，0-100，默认 50。 */
    var keySoundVolume: Int
        get() = safeInt(KEY_SOUND_VOLUME, 50, 0, 100)
        set(v) = prefs.edit().putInt(KEY_SOUND_VOLUME, v.coerceIn(0, 100)).apply()

    /** 按键振动开关。 */
    var keyVibration: Boolean
        get() = prefs.getBoolean(KEY_VIBRATE, true)
        set(v) = prefs.edit().putBoolean(KEY_VIBRATE, v).apply()

    /** 振动时长（毫秒），10-60。 */
    var keyVibrationMs: Int
        get() = safeInt(KEY_VIBRATE_MS, 20, 10, 60)
        set(v) = prefs.edit().putInt(KEY_VIBRATE_MS, v.coerceIn(10, 60)).apply()

    /** 按键弹出预览泡。 */
    var keyPopupPreview: Boolean
        get() = prefs.getBoolean(KEY_POPUP_PREVIEW, false)
        set(v) = prefs.edit().putBoolean(KEY_POPUP_PREVIEW, v).apply()

    /**
     * 通用按键时序：读写时都经 RepeatTimingPolicy 规整。
     */
    var longPressDelayMs: Int
        get() = RepeatTimingPolicy.normalizedLongPress(prefs.getInt(KEY_LONG_PRESS_MS, RepeatTimingPolicy.DEFAULT_LONG_PRESS_MS))
        set(v) = prefs.edit().putInt(KEY_LONG_PRESS_MS, RepeatTimingPolicy.normalizedLongPress(v)).apply()

    /**
     * Repeat interval, normalized by RepeatTimingPolicy on both read and write. When unset it
     * falls back to DEFAULT_INTERVAL_MS.
     */
    var repeatIntervalMs: Int
        get() = RepeatTimingPolicy.normalized(prefs.getInt(KEY_REPEAT_MS, RepeatTimingPolicy.DEFAULT_INTERVAL_MS))
        set(v) = prefs.edit().putInt(KEY_REPEAT_MS, RepeatTimingPolicy.normalized(v)).apply()

    /**
     * Double-tap timeout, normalized the same way with its own policy function and default.
     */
    var doubleTapTimeoutMs: Int
        get() = RepeatTimingPolicy.normalizedDoubleTap(prefs.getInt(KEY_DOUBLE_TAP_MS, RepeatTimingPolicy.DEFAULT_DOUBLE_TAP_MS))
        set(v) = prefs.edit().putInt(KEY_DOUBLE_TAP_MS, RepeatTimingPolicy.normalizedDoubleTap(v)).apply()

    /** 上滑直达单个副标签。 */
    var subSwipeUp: Boolean
        get() = prefs.getBoolean(KEY_SUB_SWIPE_UP, true)
        set(v) = prefs.edit().putBoolean(KEY_SUB_SWIPE_UP, v).apply()

    /** 下滑直达单个副标签。 */
    var subSwipeDown: Boolean
        get() = prefs.getBoolean(KEY_SUB_SWIPE_DOWN, false)
        set(v) = prefs.edit().putBoolean(KEY_SUB_SWIPE_DOWN, v).apply()

    /** 长按选择副标签。 */
    var subLongPress: Boolean
        get() = prefs.getBoolean(KEY_SUB_LONG_PRESS, true)
        set(v) = prefs.edit().putBoolean(KEY_SUB_LONG_PRESS, v).apply()

    /** 双拼编码区显示全拼（false=显示双拼编码）。 */
    var doublePinyinDisplayPinyin: Boolean
        get() = prefs.getBoolean(KEY_DOUBLE_DISPLAY, true)
        set(v) = prefs.edit().putBoolean(KEY_DOUBLE_DISPLAY, v).apply()

    /** 当前是否为拼音方案（否则为字码方案），默认拼音。 */
    var usingPinyin: Boolean
        get() = prefs.getBoolean(KEY_USING_PINYIN, true)
        set(v) = prefs.edit().putBoolean(KEY_USING_PINYIN, v).apply()

    /** 键盘布局：qwerty（26 键全键盘）/ t9（中文九宫键盘）。 */
    var layout: String
        get() = prefs.getString(KEY_LAYOUT, LAYOUT_QWERTY) ?: LAYOUT_QWERTY
        set(v) = prefs.edit().putString(KEY_LAYOUT, v).apply()

    /** 滑动光标，默认关闭。 */
    var slideCursor: Boolean
        get() = prefs.getBoolean(KEY_SLIDE_CURSOR, false)
        set(v) = prefs.edit().putBoolean(KEY_SLIDE_CURSOR, v).apply()

    /** 当前皮肤是否显示副标签；未设定时由工坊皮肤决定，其余默认显示。 */
    var showSecondaryLabels: Boolean
        get() {
            // The per-skin key follows skinId, so each skin keeps its own choice.
            val key = skinScopedKey(KEY_SHOW_SECONDARY_LABELS)
            // A stored per-skin value wins over the theme default. A stored value of the wrong
            // type reads as true.
            if (prefs.contains(key)) {
                return runCatching { prefs.getBoolean(key, true) }.getOrDefault(true)
            }
            // No stored value: a workshop theme decides. Otherwise labels are shown.
            currentWorkshop()?.let { return it.showSecondary() }
            return true
        }
        set(v) = prefs.edit().putBoolean(skinScopedKey(KEY_SHOW_SECONDARY_LABELS), v).apply()

    /** 当前皮肤中文通道的副标签覆盖。 */
    val secondaryLabelOverrides: Map<Char, String> get() = secondaryLabelOverrides(false)
    /**
     * Reads one channel (Chinese or English) for targetSkin. A missing key gives an empty map, and
     * data that fails SecondaryLabelCodec.decode also reads as empty.
     */
    fun secondaryLabelOverrides(english: Boolean, targetSkin: String = skinId): Map<Char, String> {
        val keyFragment = secondaryLabelKey(english, targetSkin)
        val raw = prefs.getString(keyFragment, null) ?: return emptyMap()
        return SecondaryLabelCodec.decode(raw).getOrDefault(emptyMap())
    }

    /**
     * The channel's base key is scoped by targetSkin through skinScopedKey, so overrides for other
     * skins can be read or written without switching skinId.
     */
    private fun secondaryLabelKey(english: Boolean, targetSkin: String) =
        skinScopedKey(
            if (english) KEY_ENGLISH_SECONDARY_LABEL_OVERRIDES else KEY_SECONDARY_LABEL_OVERRIDES,
            targetSkin,
        )

    /** 只写入指定通道。 */
    fun setSecondaryLabelOverrides(
        value: Map<Char, String>,
        english: Boolean = false,
        targetSkin: String = skinId,
    ) {
        // Replaces the whole channel with the encoded map. Only clearSecondaryLabelOverrides
        // removes the key.
        prefs.edit().putString(
            secondaryLabelKey(english, targetSkin),
            SecondaryLabelCodec.encode(value),
        ).apply()
    }

    /** 重置指定通道，不影响另一语言的自定义。 */
    fun clearSecondaryLabelOverrides(english: Boolean = false, targetSkin: String = skinId) {
        // Removing the key makes secondaryLabelOverrides return an empty map for this channel.
        prefs.edit().remove(secondaryLabelKey(english, targetSkin)).apply()
    }

    /** 一次事务写入完整符号表：在皮肤默认副标签上叠加导入内容。 */
    fun importSecondaryLabels(value: SecondaryLabelCodec.LanguageLabels, targetSkin: String = skinId) {
        // Map plus keeps the right-hand entry on key clashes. Example: default 'a' to "x" plus
        // imported 'a' to "y" stores "y", while letters the import lacks keep their skin defaults.
        val defaults = KeyboardSpecs.labelsFor(targetSkin).secondaryLabelsByLetter()
        // The Chinese channel is always written. The English one only when the import carries it.
        val editor = prefs.edit().putString(
            secondaryLabelKey(english = false, targetSkin = targetSkin),
            SecondaryLabelCodec.encode(defaults + value.chinese),
        )
        // 没有英文表时不写英文通道。
        value.english?.let { editor.putString(
            secondaryLabelKey(english = true, targetSkin = targetSkin),
            SecondaryLabelCodec.encode(defaults + it),
        ) }
        // Both channels commit in one apply().
        editor.apply()
    }

    /** 删除中英两个副标签通道。 */
    fun clearAllSecondaryLabelOverrides(targetSkin: String = skinId) {
        // Removes both channels for targetSkin in one edit.
        prefs.edit()
            .remove(secondaryLabelKey(english = false, targetSkin = targetSkin))
            .remove(secondaryLabelKey(english = true, targetSkin = targetSkin))
            .apply()
    }

    /** 默认收起键盘，默认关闭。 */
    var collapseKeyboardByDefault: Boolean
        get() = prefs.getBoolean(KEY_COLLAPSE_KEYBOARD_BY_DEFAULT, false)
        set(v) = prefs.edit().putBoolean(KEY_COLLAPSE_KEYBOARD_BY_DEFAULT, v).apply()

    /** 当前字码方案表名（空=使用内置默认）。 */
    var shapeTable: String
        get() = prefs.getString(KEY_SHAPE_TABLE, "") ?: ""
        set(v) = prefs.edit().putString(KEY_SHAPE_TABLE, v).apply()

    /** 当前拼音方案表名（空=使用内置默认）。存储的是文件名。 */
    var pinyinTable: String
        get() = prefs.getString(KEY_PINYIN_TABLE, "") ?: ""
        set(v) = prefs.edit().putString(KEY_PINYIN_TABLE, v).apply()

    /**
     * Copied with toSet, so callers never hold the set instance returned by SharedPreferences.
     */
    val favoriteShapeTables: Set<String> get() =
        prefs.getStringSet(KEY_FAVORITE_SHAPES, emptySet())?.toSet() ?: emptySet()

    /** 拼音收藏经 SchemeCatalog 规整后返回。 */
    val favoritePinyinTables: Set<String> get() =
        SchemeCatalog.pinyinQuickFavorites(
            prefs.getStringSet(KEY_FAVORITE_PINYINS, emptySet())?.toSet() ?: emptySet(),
        )

    /**
     * Only profile "shape" uses the shape key. Any other string is treated as pinyin.
     */
    fun setSchemeFavorite(profile: String, file: String, enabled: Boolean) {
        val key = if (profile == "shape") KEY_FAVORITE_SHAPES else KEY_FAVORITE_PINYINS
        // Shape favorites start from the raw stored set. Pinyin favorites start from the
        // SchemeCatalog-normalized set, so a write also stores that normalization.
        val values = if (profile == "shape") {
            prefs.getStringSet(key, emptySet())?.toMutableSet() ?: LinkedHashSet()
        } else favoritePinyinTables.toMutableSet()
        // Adding a file already present or removing one that is absent leaves the set unchanged,
        // but it is still written.
        if (enabled) values += file else {
            values -= file
            // 拼音收藏为空时保留默认全拼方案。
            if (profile != "shape" && values.isEmpty()) values += "caizi-full-pinyin.jdx"
        }
        // Example: removing the only pinyin favorite stores {"caizi-full-pinyin.jdx"}, never an
        // empty set.
        prefs.edit().putStringSet(key, values.toSet()).apply()
    }

    /** 边打边选，默认关闭。 */
    var autoSelect: Boolean
        get() = prefs.getBoolean(KEY_AUTO_SELECT, false)
        set(v) = prefs.edit().putBoolean(KEY_AUTO_SELECT, v).apply()

    /** 输入第几码后首选上屏：0 关闭，4-6 为实际编码长度。 */
    var firstCandidateCommitCodeLength: Int
        get() = prefs.getInt(KEY_FIRST_CANDIDATE_COMMIT_LENGTH, 0).takeIf { it in 4..6 } ?: 0
        set(v) = prefs.edit().putInt(KEY_FIRST_CANDIDATE_COMMIT_LENGTH, if (v in 4..6) v else 0).apply()

    /** 第几码无候选时清空编码；0 关闭，2-6 为实际编码长度。 */
    var clearOnNoCandidateCodeLength: Int
        get() = prefs.getInt(KEY_CLEAR_ON_NO_CANDIDATE_CODE_LENGTH, 0).takeIf { it in 2..6 } ?: 0
        set(v) = prefs.edit().putInt(KEY_CLEAR_ON_NO_CANDIDATE_CODE_LENGTH, if (v in 2..6) v else 0).apply()

    /** 字码方案数字键二三选（默认关闭）。 */
    var shapeSecondThirdSelection: Boolean
        get() = prefs.getBoolean(KEY_SHAPE_SECOND_THIRD_SELECTION, false)
        set(v) = prefs.edit().putBoolean(KEY_SHAPE_SECOND_THIRD_SELECTION, v).apply()

    /**
     * Free wildcard for shape input, off until set.
     */
    var shapeFreeWildcard: Boolean
        get() = prefs.getBoolean(KEY_SHAPE_FREE_WILDCARD, false)
        set(v) = prefs.edit().putBoolean(KEY_SHAPE_FREE_WILDCARD, v).apply()

    /** 字码状态下标点顶屏，默认关闭。 */
    var punctuationCommit: Boolean
        get() = prefs.getBoolean(KEY_PUNCTUATION_COMMIT, false)
        set(v) = prefs.edit().putBoolean(KEY_PUNCTUATION_COMMIT, v).apply()

    /**
     * Thirty-key mode for shape input, off by default.
     */
    var shapeThirtyKeyMode: Boolean
        get() = prefs.getBoolean(KEY_SHAPE_THIRTY_KEY_MODE, false)
        set(v) = prefs.edit().putBoolean(KEY_SHAPE_THIRTY_KEY_MODE, v).apply()

    /**
     * Shape repeat-input switch, off by default.
     */
    var shapeRepeatInput: Boolean
        get() = prefs.getBoolean(KEY_SHAPE_REPEAT_INPUT, false)
        set(v) = prefs.edit().putBoolean(KEY_SHAPE_REPEAT_INPUT, v).apply()

    /**
     * This one defaults to on, unlike the neighbouring shape switches.
     */
    var shapeLongWordsSkipSentence: Boolean
        get() = prefs.getBoolean(KEY_SHAPE_LONG_WORDS_SKIP_SENTENCE, true)
        set(v) = prefs.edit().putBoolean(KEY_SHAPE_LONG_WORDS_SKIP_SENTENCE, v).apply()

    /**
     * Free-form text stored as given. Missing or null reads as "". The key is public so other code
     * can refer to it.
     */
    var advancedText: String
        get() = prefs.getString(KEY_ADVANCED_TEXT, "") ?: ""
        set(v) = prefs.edit().putString(KEY_ADVANCED_TEXT, v).apply()

    /** 快捷符号来源：auto / local / cloud / builtin；未知值回落为 auto。 */
    var quickSymbolsSource: String
        get() = prefs.getString(KEY_QUICK_SYMBOLS_SOURCE, QUICK_SYMBOLS_AUTO)
            ?.takeIf { it in QUICK_SYMBOLS_SOURCES } ?: QUICK_SYMBOLS_AUTO
        set(v) = prefs.edit()
            .putString(KEY_QUICK_SYMBOLS_SOURCE, if (v in QUICK_SYMBOLS_SOURCES) v else QUICK_SYMBOLS_AUTO)
            .apply()

    /** 快捷符号变更计数，由调用方在内容改变后递增。 */
    var quickSymbolsGeneration: Int
        get() = prefs.getInt(KEY_QUICK_SYMBOLS_GENERATION, 0)
        set(v) = prefs.edit().putInt(KEY_QUICK_SYMBOLS_GENERATION, v).apply()

    /**
     * Voice input switch, off by default. Its key is public.
     */
    var voiceInputEnabled: Boolean
        get() = prefs.getBoolean(KEY_VOICE_INPUT_ENABLED, false)
        set(v) = prefs.edit().putBoolean(KEY_VOICE_INPUT_ENABLED, v).apply()

    /** 标点顶屏起效的编码长度：0 关闭，2-6，默认 5。 */
    var punctuationCommitFromCodeLength: Int
        get() = prefs.getInt(KEY_PUNCTUATION_COMMIT_FROM_CODE_LENGTH, 5).takeIf { it in 2..6 } ?: 0
        set(v) = prefs.edit().putInt(KEY_PUNCTUATION_COMMIT_FROM_CODE_LENGTH, if (v in 2..6) v else 0).apply()

    /** 字码候选顺序；默认保持固定顺序。 */
    var shapeCandidateOrder: String
        get() = prefs.getString(KEY_SHAPE_CANDIDATE_ORDER, SHAPE_ORDER_FIXED) ?: SHAPE_ORDER_FIXED
        set(v) = prefs.edit().putString(KEY_SHAPE_CANDIDATE_ORDER, v.takeIf { it in SHAPE_ORDERS } ?: SHAPE_ORDER_FIXED).apply()

    /** 字码前缀提示。 */
    var showPrefixHints: Boolean
        get() = prefs.getBoolean(KEY_PREFIX_HINTS, true)
        set(v) = prefs.edit().putBoolean(KEY_PREFIX_HINTS, v).apply()

    /** 连打时是否在预编辑里插入音节分隔（默认开）。 */
    var syllableSeparator: Boolean
        get() = prefs.getBoolean(KEY_SYLLABLE_SEPARATOR, true)
        set(v) = prefs.edit().putBoolean(KEY_SYLLABLE_SEPARATOR, v).apply()

    /** 自动调整字码表。 */
    var autoAdjust: Boolean
        get() = prefs.getBoolean(KEY_AUTO_ADJUST, false)
        set(v) = prefs.edit().putBoolean(KEY_AUTO_ADJUST, v).apply()

    /** 字符范围：all / gb18030 / general_standard；写入未知值时回落为 all。 */
    var characterScope: String
        get() = prefs.getString(KEY_CHARACTER_SCOPE, CHARACTER_SCOPE_ALL) ?: CHARACTER_SCOPE_ALL
        set(v) = prefs.edit().putString(KEY_CHARACTER_SCOPE, v.takeIf { it in CHARACTER_SCOPES } ?: CHARACTER_SCOPE_ALL).apply()

    /** 无候选时搜索非通用字符，默认关闭。 */
    var searchNonGeneralOnEmpty: Boolean
        get() = prefs.getBoolean(KEY_SEARCH_NON_GENERAL_ON_EMPTY, false)
        set(v) = prefs.edit().putBoolean(KEY_SEARCH_NON_GENERAL_ON_EMPTY, v).apply()

    /** 用户数据变更计数。 */
    var userDataGeneration: Int
        get() = prefs.getInt(KEY_USER_DATA_GENERATION, 0)
        set(v) = prefs.edit().putInt(KEY_USER_DATA_GENERATION, v).apply()

    /** 皮肤 id（内置或动态工坊）。 */
    var skinId: String
        get() = prefs.getString(KEY_SKIN, Skin.LIGHT_CAPS.id) ?: Skin.LIGHT_CAPS.id
        set(v) = prefs.edit().putString(KEY_SKIN, v).apply()

    /** 跟随系统外观；只保存用户偏好。 */
    var followSystemTheme: Boolean
        get() = prefs.getBoolean(KEY_FOLLOW_SYSTEM_THEME, false)
        set(v) = prefs.edit().putBoolean(KEY_FOLLOW_SYSTEM_THEME, v).apply()

    /** 黑白皮肤的底盘布局，经 SimpleBwLayoutPolicy 规整。 */
    var simpleBwLayout: String
        get() = SimpleBwLayoutPolicy.coerce(prefs.getString(KEY_SIMPLE_BW_LAYOUT, null).orEmpty())
        set(v) = prefs.edit().putString(KEY_SIMPLE_BW_LAYOUT, SimpleBwLayoutPolicy.coerce(v)).apply()

    /**
     * 手动选择皮肤，同时关闭“跟随系统”；工坊皮肤还会按其布局切换键盘布局。
     */
    fun selectSkinManually(id: String) {
        // The theme is looked up before any write, so its layout can be written in the same edit.
        val dynamic = if (id.startsWith("workshop:") || id.startsWith("imported:")) {
            WorkshopSkins.current(workshopContext, id)
        } else null
        // Choosing a skin by hand always turns off follow-system.
        val editor = prefs.edit()
            .putBoolean(KEY_FOLLOW_SYSTEM_THEME, false)
            .putString(KEY_SKIN, id)
        // A workshop theme with layout "nine" sets the T9 layout and any other theme sets QWERTY.
        // Built-in skins, or a workshop id with no theme found, leave the layout as it was.
        dynamic?.let { editor.putString(KEY_LAYOUT, if (it.layout == "nine") LAYOUT_T9 else LAYOUT_QWERTY) }
        // Follow flag, skin id and layout commit together.
        editor.apply()
    }

    /** 保存黑白面板的底盘并显式退出系统跟随。 */
    fun selectSimpleBwLayout(layout: String) {
        // Switches to SIMPLE_BW, stores the coerced layout and turns off follow-system in one
        // edit.
        prefs.edit()
            .putBoolean(KEY_FOLLOW_SYSTEM_THEME, false)
            .putString(KEY_SKIN, Skin.SIMPLE_BW.id)
            .putString(KEY_SIMPLE_BW_LAYOUT, SimpleBwLayoutPolicy.coerce(layout))
            .apply()
    }

    /**
     * 应用一次系统外观状态；皮肤需要改变时写入并返回 true。
     */
    fun syncFollowSystemTheme(isDark: Boolean): Boolean {
        // SystemThemeSkinPolicy returns null when no change is needed, and then nothing is
        // written.
        val nextSkin = SystemThemeSkinPolicy.skinIdIfChanged(
            followSystemTheme,
            isDark,
            skinId,
        ) ?: return false
        // Changing skinId also changes which per-skin sizes, colors and labels the other getters
        // read.
        skinId = nextSkin
        return true
    }

    /** 候选文字颜色自定义（null=跟随皮肤）。 */
    var candidateTextColorOverride: Int?
        get() = colorOverride(skinScopedKey(KEY_CANDIDATE_COLOR))
        set(v) = putColorOverride(skinScopedKey(KEY_CANDIDATE_COLOR), v)

    /** 编码文字颜色自定义（与候选文字分离，null=跟随皮肤）。 */
    var candidateCodeColorOverride: Int?
        get() = colorOverride(skinScopedKey(KEY_CODE_COLOR))
        set(v) = putColorOverride(skinScopedKey(KEY_CODE_COLOR), v)

    /** 高亮首选候选背景自定义（null=跟随皮肤）。 */
    var primaryCandidateBackgroundOverride: Int?
        get() = colorOverride(skinScopedKey(KEY_PRIMARY_CANDIDATE_BACKGROUND))
        set(v) = putColorOverride(skinScopedKey(KEY_PRIMARY_CANDIDATE_BACKGROUND), v)

    /** 按键按下面颜色自定义（null=跟随皮肤）。 */
    var pressedKeyBackgroundOverride: Int?
        get() = colorOverride(skinScopedKey(KEY_PRESSED_KEY_BACKGROUND))
        set(v) = putColorOverride(skinScopedKey(KEY_PRESSED_KEY_BACKGROUND), v)

    /** 按键提示气泡背景自定义（null=跟随皮肤）。 */
    var keyBubbleBackgroundOverride: Int?
        get() = colorOverride(skinScopedKey(KEY_KEY_BUBBLE_BACKGROUND))
        set(v) = putColorOverride(skinScopedKey(KEY_KEY_BUBBLE_BACKGROUND), v)

    /** 当前皮肤（颜色覆盖已叠加）。 */
    fun resolvedSkin(): Skin {
        // WorkshopSkins is asked for every skinId here. When it returns null, the built-in
        // appearance for skinId and simpleBwLayout is used.
        val dynamic = WorkshopSkins.current(workshopContext, skinId)
        val base = dynamic?.skin() ?: Skin.appearanceFor(skinId, simpleBwLayout)
        // Each color override is applied on its own. A null override keeps the base skin's value
        // for that field.
        return base.copy(
            candidate = candidateTextColorOverride ?: base.candidate,
            code = candidateCodeColorOverride ?: base.code,
            pressedFace = pressedKeyBackgroundOverride ?: base.pressedFace,
            bubbleFace = keyBubbleBackgroundOverride ?: base.bubbleFace,
            primaryCandidateBackground = primaryCandidateBackgroundOverride
                ?: base.primaryCandidateBackground,
        )
    }

    /** 恢复所有候选栏颜色为皮肤默认。 */
    fun resetCandidateColors() = prefs.edit()
        .remove(skinScopedKey(KEY_CANDIDATE_COLOR)).remove(skinScopedKey(KEY_CODE_COLOR))
        .remove(skinScopedKey(KEY_PRIMARY_CANDIDATE_BACKGROUND))
        .remove(skinScopedKey(KEY_PRESSED_KEY_BACKGROUND))
        .remove(skinScopedKey(KEY_KEY_BUBBLE_BACKGROUND)).apply()

    /**
     * A missing key gives null, and a string Color.parseColor cannot parse also gives null,
     * because it throws IllegalArgumentException. Both cases follow the skin.
     */
    private fun colorOverride(key: String): Int? =
        prefs.getString(key, null)?.let { runCatching { Color.parseColor(it) }.getOrNull() }

    /**
     * null removes the key, so the getter returns null and the skin color applies again.
     */
    private fun putColorOverride(key: String, value: Int?) {
        prefs.edit().apply {
            // The mask undoes sign extension. Example: opaque black is -16777216 as Int; masked it
            // is 4278190080 and is stored as "#FF000000", which parseColor reads back.
            if (value == null) remove(key)
            else putString(key, String.format("#%08X", 0xFFFFFFFFL and value.toLong()))
        }.apply()
    }

    /** 候选优先使用系统字体，默认开启；切换时递增字体刷新计数。 */
    var preferSystemCandidateFont: Boolean
        get() = prefs.getBoolean(KEY_PREFER_SYSTEM_CANDIDATE_FONT, true)
        set(v) = prefs.edit().putBoolean(KEY_PREFER_SYSTEM_CANDIDATE_FONT, v)
            .putInt(KEY_EXTERNAL_FONTS_GENERATION, externalFontsGeneration + 1).apply()

    /**
     * 自定义字体总开关。新键缺失时按旧的 disabled 键推断；写入时同时维护两者。
     */
    var externalFontsEnabled: Boolean
        get() = prefs.getBoolean(
            KEY_EXTERNAL_FONTS_ENABLED,
            !prefs.getBoolean(KEY_EXTERNAL_FONTS_DISABLED, false),
        )
        set(v) = prefs.edit()
            .putBoolean(KEY_EXTERNAL_FONTS_ENABLED, v)
            .putBoolean(KEY_EXTERNAL_FONTS_DISABLED, !v)
            .putInt(KEY_EXTERNAL_FONTS_GENERATION, externalFontsGeneration + 1).apply()

    /** 自定义字体变化后的强制刷新计数。 */
    var externalFontsGeneration: Int
        get() = prefs.getInt(KEY_EXTERNAL_FONTS_GENERATION, 0)
        /**
         * Only this class writes the counter. Other code bumps it through
         * notifyExternalFontsChanged.
         */
        private set(v) = prefs.edit().putInt(KEY_EXTERNAL_FONTS_GENERATION, v).apply()

    /**
     * Read, add one, write. The font setters above bump the same key in their own edits.
     */
    fun notifyExternalFontsChanged() { externalFontsGeneration += 1 }

    /**
     * 恢复当前皮肤的可调尺寸。
     */
    fun resetSizes() {
        // Removes the six per-skin size keys for the current skin only. Other skins and the
        // secondary-label switch are untouched, and the getters fall back to their bounds
        // defaults.
        prefs.edit()
            .remove(skinScopedKey(KEY_KEYBOARD_HEIGHT))
            .remove(skinScopedKey(KEY_KEYBOARD_LIFT))
            .remove(skinScopedKey(KEY_BAR_HEIGHT))
            .remove(skinScopedKey(KEY_CANDIDATE_TEXT))
            .remove(skinScopedKey(KEY_CODE_TEXT))
            .remove(skinScopedKey(KEY_KEY_TEXT))
            .apply()
    }

    /**
     * The timing keys are global, not per skin. After removal the getters return
     * RepeatTimingPolicy's defaults.
     */
    fun resetKeyTimings() = prefs.edit()
        .remove(KEY_LONG_PRESS_MS).remove(KEY_REPEAT_MS).remove(KEY_DOUBLE_TAP_MS).apply()

    /**
     * clear() also removes every migration marker. The next construction runs all three startup
     * passes again.
     */
    fun resetToDefaults() = prefs.edit().clear().apply()

    /**
     * Key names and allowed values. Non-private members are visible to other classes.
     */
    companion object {
        // Read directly by the appearance migration and through skinId. A missing value means
        // LIGHT_CAPS.
        const val KEY_SKIN = "skin"

        // Code display values run from CODE_IN_BAR to CODE_IN_BOTH. Getters and setters coerce
        // into this range.
        const val CODE_IN_BAR = 0
        const val CODE_IN_EDITOR = 1
        const val CODE_IN_BOTH = 2

        private const val KEY_USING_PINYIN = "using_pinyin"

        const val LAYOUT_QWERTY = "qwerty"
        const val LAYOUT_T9 = "t9"
        private const val KEY_LAYOUT = "layout"
        private const val KEY_SLIDE_CURSOR = "slide_cursor"
        private const val KEY_SHOW_SECONDARY_LABELS = "show_secondary_labels"
        private const val KEY_SECONDARY_LABEL_OVERRIDES = "secondary_label_overrides_v1"
        private const val KEY_ENGLISH_SECONDARY_LABEL_OVERRIDES = "english_secondary_label_overrides_v1"
        private const val KEY_COLLAPSE_KEYBOARD_BY_DEFAULT = "collapse_keyboard_by_default"
        private const val KEY_SHAPE_TABLE = "shape_table"
        // Removed once by the scheme repair pass during construction.
        private const val KEY_PINYIN_TABLE = "pinyin_table"
        private const val KEY_FAVORITE_SHAPES = "favorite_shape_tables"
        private const val KEY_FAVORITE_PINYINS = "favorite_pinyin_tables"
        private const val KEY_SUPPLEMENTAL = "supplemental_enabled"
        private const val KEY_SUPPLEMENTAL_POST = "supplemental_postposed"
        private const val KEY_SUPPLEMENTAL_PAGES = "supplemental_pages"
        private const val KEY_EMOJI = "lexicon_emoji"
        private const val KEY_RECENT_EMOJIS = "recent_emojis"
        private const val KEY_KAOMOJI = "lexicon_kaomoji"
        private const val KEY_PINYIN_TABLE_BEFORE_T9 = "pinyin_table_before_t9"
        private const val KEY_ENGLISH_LEXICON = "lexicon_english"
        private const val KEY_LATEST_LEXICON = "latest_lexicon_enabled"
        private const val KEY_SYLLABLE_SEPARATOR = "syllable_separator"
        private const val KEY_GRAMMAR = "grammar_enabled"
        private const val KEY_NEURAL_RERANK = "neural_rerank_enabled"
        private const val KEY_PINYIN_AUXILIARY_ENABLED = "pinyin_auxiliary_enabled"
        private const val KEY_PINYIN_AUXILIARY_MODE = "pinyin_auxiliary_mode"
        private const val KEY_PINYIN_AUXILIARY_TABLE = "pinyin_auxiliary_table"
        private const val KEY_PINYIN_AUXILIARY_TRIGGER = "pinyin_auxiliary_trigger"
        private const val KEY_PINYIN_AUXILIARY_CUSTOM_FILE = "pinyin_auxiliary_custom_file"
        private const val KEY_DOUBLE_PINYIN_LEXICON_ABBREVIATIONS = "double_pinyin_lexicon_abbreviations_enabled"
        private const val KEY_SHAPE_SMART_SENTENCE = "shape_smart_sentence"
        private const val KEY_SHAPE_SENTENCE_NOTICE_SHOWN = "shape_sentence_notice_shown"
        private const val KEY_SHAPE_SENTENCE_MODE = "shape_sentence_mode"
        private const val KEY_DOUBLE_PINYIN_USER_ABBREVIATIONS = "double_pinyin_user_abbreviations_enabled"
        private const val KEY_SOUND = "key_sound"
        // Public key; the stored value is normalized through KeySoundStyle.fromId.
        const val KEY_SOUND_STYLE = "key_sound_style"
        private const val KEY_SOUND_VOLUME = "key_sound_volume"
        private const val KEY_VIBRATE = "key_vibrate"
        private const val KEY_VIBRATE_MS = "key_vibrate_ms"
        private const val KEY_POPUP_PREVIEW = "key_popup_preview"
        private const val KEY_SUB_SWIPE_UP = "sub_swipe_up"
        private const val KEY_SUB_SWIPE_DOWN = "sub_swipe_down"
        private const val KEY_SUB_LONG_PRESS = "sub_long_press"
        private const val KEY_DOUBLE_DISPLAY = "double_pinyin_display_pinyin"
        private const val KEY_AUTO_SELECT = "auto_select"
        private const val KEY_FIRST_CANDIDATE_COMMIT_LENGTH = "first_candidate_commit_length"
        private const val KEY_CLEAR_ON_NO_CANDIDATE_CODE_LENGTH = "clear_on_no_candidate_code_length"
        private const val KEY_SHAPE_SECOND_THIRD_SELECTION = "shape_second_third_selection"
        private const val KEY_SHAPE_FREE_WILDCARD = "shape_free_wildcard"
        private const val KEY_PUNCTUATION_COMMIT = "punctuation_commit"
        private const val KEY_PUNCTUATION_COMMIT_FROM_CODE_LENGTH = "punctuation_commit_from_code_length"
        private const val KEY_SHAPE_THIRTY_KEY_MODE = "shape_thirty_key_mode"
        private const val KEY_SHAPE_REPEAT_INPUT = "shape_repeat_input"
        private const val KEY_SHAPE_LONG_WORDS_SKIP_SENTENCE = "shape_long_words_skip_sentence"
        const val KEY_ADVANCED_TEXT = "advanced_text"
        private const val KEY_QUICK_SYMBOLS_GENERATION = "quick_symbols_generation"
        const val KEY_QUICK_SYMBOLS_SOURCE = "quick_symbols_source"
        // Allowed quick-symbol sources. Both the getter and setter of quickSymbolsSource turn
        // anything outside QUICK_SYMBOLS_SOURCES into QUICK_SYMBOLS_AUTO.
        const val QUICK_SYMBOLS_AUTO = "auto"
        const val QUICK_SYMBOLS_LOCAL = "local"
        const val QUICK_SYMBOLS_CLOUD = "cloud"
        const val QUICK_SYMBOLS_BUILTIN = "builtin"
        val QUICK_SYMBOLS_SOURCES = setOf(QUICK_SYMBOLS_AUTO, QUICK_SYMBOLS_LOCAL, QUICK_SYMBOLS_CLOUD, QUICK_SYMBOLS_BUILTIN)
        const val KEY_VOICE_INPUT_ENABLED = "voice_input_enabled"
        private const val KEY_SHAPE_ORDER_BEFORE_SINGLE = "shape_candidate_order_before_single"
        private const val KEY_SHAPE_CANDIDATE_ORDER = "shape_candidate_order"
        private const val KEY_PERSISTENT_FREQUENCY = "persistent_frequency"
        private const val KEY_FREQUENCY_AFTER = "frequency_after"
        private const val KEY_PREFIX_HINTS = "prefix_hints"
        private const val KEY_AUTO_ADJUST = "auto_adjust"
        private const val KEY_CHARACTER_SCOPE = "character_scope"
        private const val KEY_SEARCH_NON_GENERAL_ON_EMPTY = "search_non_general_on_empty"
        private const val KEY_USER_DATA_GENERATION = "user_data_generation"
        private const val KEY_FOLLOW_SYSTEM_THEME = "follow_system_theme"
        private const val KEY_SIMPLE_BW_LAYOUT = "simple_bw_layout"
        private const val KEY_PREFER_SYSTEM_CANDIDATE_FONT = "prefer_system_candidate_font"
        private const val KEY_EXTERNAL_FONTS_ENABLED = "external_fonts_enabled"
        private const val KEY_EXTERNAL_FONTS_DISABLED = "external_fonts_disabled"
        private const val KEY_EXTERNAL_FONTS_GENERATION = "external_fonts_generation"
        private const val KEY_CANDIDATE_COLOR = "candidate_text_color"
        private const val KEY_CODE_COLOR = "candidate_code_color"
        private const val KEY_PRIMARY_CANDIDATE_BACKGROUND = "primary_candidate_background"
        private const val KEY_PRESSED_KEY_BACKGROUND = "pressed_key_background"
        private const val KEY_KEY_BUBBLE_BACKGROUND = "key_bubble_background"
        // Shared code-display key. This class only reads it, as the fallback for both shape and
        // pinyin code display when their own keys are unset.
        private const val KEY_CODE_DISPLAY = "code_display"
        private const val KEY_SHAPE_CODE_DISPLAY = "shape_code_display"
        private const val KEY_PINYIN_CODE_DISPLAY = "pinyin_code_display"
        // Shared count key. It is only read here, as the fallback default for both scheme-specific
        // candidate counts.
        private const val KEY_CANDIDATE_COUNT = "candidate_count"
        private const val KEY_SHAPE_CANDIDATE_COUNT = "shape_candidate_count"
        private const val KEY_PINYIN_CANDIDATE_COUNT = "pinyin_candidate_count"
        private const val KEY_SHAPE_PHRASE_FREQUENCY = "shape_phrase_frequency"
        private const val KEY_AUTO_PHRASE_MODE = "auto_phrase_mode"
        private const val KEY_AUTO_PHRASE_AFTER = "auto_phrase_after"
        private const val KEY_SHAPE_AUTO_PHRASE_MODE = "shape_auto_phrase_mode"
        private const val KEY_SHAPE_AUTO_PHRASE_AFTER = "shape_auto_phrase_after"
        private const val KEY_SYMBOL_SMART_PAIRING = "symbol_smart_pairing"
        private const val KEY_ADDITIONAL_KEYBOARD_MENU = "additional_keyboard_menu"
        // One-shot marker for the pinyin-table repair in init.
        private const val KEY_SCHEME_REPAIR = "scheme_repair"
        // Marker for the move of global appearance keys into per-skin keys.
        private const val KEY_APPEARANCE_SKIN_MIGRATION = "appearance_skin_migration"
        // Timing keys are global and are cleared together by resetKeyTimings.
        private const val KEY_LONG_PRESS_MS = "key_long_press_ms"
        private const val KEY_REPEAT_MS = "key_repeat_ms"
        private const val KEY_DOUBLE_TAP_MS = "key_double_tap_ms"
        // Allowed values for characterScope's setter. The getter returns whatever string is
        // stored.
        val CHARACTER_SCOPES = setOf(CHARACTER_SCOPE_ALL, CHARACTER_SCOPE_GB18030, CHARACTER_SCOPE_GENERAL_STANDARD)
        const val SHAPE_ORDER_FIXED = "fixed"
        const val SHAPE_ORDER_FREQUENCY = "frequency"
        const val SHAPE_ORDER_SINGLE_FIRST = "single_first"
        // Values accepted by both shape order setters. Anything else is stored as fixed.
        private val SHAPE_ORDERS = setOf("fixed", SHAPE_ORDER_SINGLE_FIRST, SHAPE_ORDER_FREQUENCY)
        // Base names for the per-skin size keys. The stored key is "<base>.skin.<skin id>".
        const val KEY_KEYBOARD_HEIGHT = "keyboard_height"
        const val KEY_KEYBOARD_LIFT = "keyboard_lift"
        const val KEY_BAR_HEIGHT = "candidate_bar_height"
        const val KEY_CANDIDATE_TEXT = "candidate_text_scale"
        const val KEY_CODE_TEXT = "code_text_scale"
        const val KEY_KEY_TEXT = "key_text_scale"

        /** Skin.WANFANG 的默认键盘高度比例。 */
        const val WANFANG_KEYBOARD_HEIGHT = 0.775f

        const val CHARACTER_SCOPE_ALL = "all"
        const val CHARACTER_SCOPE_GB18030 = "gb18030"
        const val CHARACTER_SCOPE_GENERAL_STANDARD = "general_standard"
        // Six size keys plus the secondary-label visibility key, handed to SkinSizePolicy by
        // clearUnusedWorkshopSizes.
        private val WORKSHOP_SIZE_KEYS = listOf(
            KEY_KEYBOARD_HEIGHT,
            KEY_KEYBOARD_LIFT,
            KEY_BAR_HEIGHT,
            KEY_CANDIDATE_TEXT,
            KEY_CODE_TEXT,
            KEY_KEY_TEXT,
            KEY_SHOW_SECONDARY_LABELS,
        )
        // Marker for the one-shot workshop size cleanup.
        private const val KEY_WORKSHOP_SIZE_MIGRATION = "workshop_size_migration"
        // Fourteen keys moved under the active skin by migrateAppearanceSettingsToCurrentSkin: six
        // sizes, five colors, label visibility and the two label override channels.
        private val SKIN_SCOPED_APPEARANCE_KEYS = arrayOf(
            KEY_KEYBOARD_HEIGHT, KEY_KEYBOARD_LIFT, KEY_BAR_HEIGHT,
            KEY_CANDIDATE_TEXT, KEY_CODE_TEXT, KEY_KEY_TEXT,
            KEY_CANDIDATE_COLOR, KEY_CODE_COLOR, KEY_PRIMARY_CANDIDATE_BACKGROUND,
            KEY_PRESSED_KEY_BACKGROUND, KEY_KEY_BUBBLE_BACKGROUND,
            KEY_SHOW_SECONDARY_LABELS,
            KEY_SECONDARY_LABEL_OVERRIDES,
            KEY_ENGLISH_SECONDARY_LABEL_OVERRIDES,
        )

        // Returns the Chinese layout label. Only LAYOUT_T9 gets the nine-grid text; any other
        // value, unknown ones included, gets the 26-key text.
        fun layoutName(value: String) = if (value == LAYOUT_T9) "布局：九宫格" else "布局：26 键"

        // Returns the Chinese code-display label. Values other than CODE_IN_EDITOR and
        // CODE_IN_BOTH, including out-of-range ones, get the candidate-row label.
        fun codeDisplayName(value: Int) = when (value) {
            CODE_IN_EDITOR -> "编码显示：输入区"
            CODE_IN_BOTH -> "编码显示：两处"
            else -> "编码显示：候选行"
        }
    }
}
