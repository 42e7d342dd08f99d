/*
 * Defines the keyboard's visual theme as one immutable value that holds fill colors, text colors,
 * geometry ratios and flags, along with a fixed catalogue of presets and lookups by id. Many
 * constructor defaults read earlier parameters, so a preset that sets only a few colors still gets
 * the rest. For example, candidate falls back to toolbarLabel, which falls back to label, and
 * bubbleFace picks keyFace or pressedFace depending on keycaps. Callers resolve a stored id
 * through byId or appearanceFor, and appearanceFor is the only lookup that alters a preset: it
 * adjusts the stroke width of the simple black-and-white skin to suit its layout. The presets are
 * companion values built once and then shared by every caller.
 */
package app.tellerel.ime

import android.graphics.Color

/**
 * 一套整体皮肤:键盘背景、按键质感、两套字符颜色、候选区、系统按键、空格与强调色。
 */
data class Skin(
    val id: String,
    /** 键盘背景 */
    val background: Int,
    /** 输入/功能键填充 */
    val keyFace: Int,
    /** 系统/修饰键填充 */
    val modifierFace: Int,
    /** 按键按下填充 */
    val pressedFace: Int,
    /** 主字符色 */
    val label: Int,
    /** 副字符色 */
    val subLabel: Int,
    /** 键帽上的小号字符色 */
    val code: Int = subLabel,
    /** 高亮强调色 */
    val accent: Int,
    /** 快捷指令选中态强调色 */
    val shortcutSelected: Int = accent,
    /**
     * 按键质感：true=拟物键帽，false=扁平。
     */
    val keycaps: Boolean,
    /** 空格键填充 */
    val spaceFace: Int = 0,
    /**
     * 回车键是否用强调色底。
     */
    val enterAccent: Boolean = false,
    /** enterAccent 时回车键上的文字色 */
    val onAccent: Int = -1,
    /** 工具栏图标与文字色 */
    val toolbarLabel: Int = label,
    /** 系统键文字色 */
    val modifierLabel: Int = label,
    /**
     * 候选文字色。
     */
    val candidate: Int = toolbarLabel,
    /** 当前首选候选底色 */
    val primaryCandidateBackground: Int = pressedFace,
    /** 气泡底色 */
    val bubbleFace: Int = if (keycaps) keyFace else pressedFace,
    /** 气泡文字色 */
    val bubbleLabel: Int = label,
    /** 按键描边色 */
    val keyStroke: Int = 0,
    val keyStrokeWidthRatio: Float = 0.012f,
    /** 按键阴影色 */
    val keyShadow: Int = 0,
    val keyShadowOffsetRatio: Float = 0f,
    val enterFace: Int = 0,
    val enterStroke: Int = 0,
    /** 空格键波浪图案 */
    val spaceWaves: Boolean = false,
    val waveColor: Int = 0,
    /** 按键斜面高光色 */
    val keyBevelHighlight: Int = 0,
    val keyCornerScale: Float = 1f,
    val accentLetters: String = "",
    val keyBottomRadiusRatio: Float = 0f,
    /** 键帽顶部高光色 */
    val keyFaceHighlight: Int = 0,
    /**
     * 键帽碟形深度。
     */
    val keyDishDepth: Float = 0f,
    /**
     * 键帽笑线比例。
     */
    val keySmileRatio: Float = 0f,
    /**
     * 皮肤工作室专用的候选主题色。
     */
    val workshopCandidateBackground: Int? = null,
    val workshopPrimaryText: Int? = null,
    /** 按下时的字符色 */
    val pressedLabel: Int? = null
) {
    /**
     * Presets rely on Kotlin evaluating default arguments left to right, so each derived default
     * sees the value passed for the field it reads. DARK_FLAT passes no candidate, toolbarLabel or
     * modifierLabel, so all three become its label 0xFF9FB3B8. Its keycaps is false, so its
     * bubbleFace becomes pressedFace 0xFF17454F. LIGHT_CAPS sets no primaryCandidateBackground, so
     * it inherits pressedFace 0xFFE4E8EF. DAIQING sets candidate explicitly, so that value wins
     * over the toolbarLabel default. WUQUE_GRAY and WANFANG are data-class copies that change only
     * id, so every other field, including defaults already resolved in the source preset, carries
     * over unchanged.
     */
    companion object {
        /**
         * 浅色键帽。
         */
        val LIGHT_CAPS = Skin(
            id = "light-caps",
            background = Color.parseColor("#D6DAE2"),
            keyFace = 0xFFFFFFFF.toInt(),
            modifierFace = Color.parseColor("#B9C0CB"),
            pressedFace = 0xFFE4E8EF.toInt(),
            label = 0xFF1F2937.toInt(),
            subLabel = 0xFF6B7280.toInt(),
            code = 0xFF4B5563.toInt(),
            accent = 0xFF2563EB.toInt(),
            keycaps = true,
            toolbarLabel = 0xFF59616D.toInt(),
            modifierLabel = 0xFF1F2937.toInt(),
            candidate = 0xFF1F2937.toInt(),
            bubbleFace = 0xFFFFFFFF.toInt(),
            bubbleLabel = Color.parseColor("#1F2937")
        )

        /** 深色扁平 */
        val DARK_FLAT = Skin(
            id = "dark-flat",
            background = 0xFF0D3038.toInt(),
            keyFace = 0,
            modifierFace = 0,
            pressedFace = 0xFF17454F.toInt(),
            label = 0xFF9FB3B8.toInt(),
            subLabel = 0xFF6D8A90.toInt(),
            code = 0xFF7E9CA4.toInt(),
            accent = 0xFF7FD1C4.toInt(),
            keycaps = false
        )

        /** 深色单色扁平，回车键用强调色底 */
        val MONO = Skin(
            id = "mono-dark",
            background = 0xFF2B2B2B.toInt(),
            keyFace = 0,
            modifierFace = 0,
            pressedFace = 0xFF3F3F3F.toInt(),
            label = 0xFFFFFFFF.toInt(),
            subLabel = 0xFF9A9A9A.toInt(),
            code = 0xFF9A9A9A.toInt(),
            accent = 0xFF3B82F6.toInt(),
            keycaps = false,
            enterAccent = true,
            onAccent = 0xFFFFFFFF.toInt()
        )

        // ---- 黛青 ----
        val DAIQING = Skin(
            id = "daiqing",
            background = Color.parseColor("#064A4D"),
            keyFace = Color.parseColor("#F4F1EA"),
            modifierFace = Color.parseColor("#0C6A6E"),
            pressedFace = 0xFFA83535.toInt(),
            label = Color.parseColor("#4F7180"),
            subLabel = Color.parseColor("#678994"),
            code = Color.parseColor("#9AB8B2"),
            accent = Color.parseColor("#F2D77A"),
            shortcutSelected = 0xFF2563EB.toInt(),
            keycaps = true,
            spaceFace = Color.parseColor("#F4F1EA"),
            enterAccent = false,
            onAccent = 0xFFFFFFFF.toInt(),
            toolbarLabel = Color.parseColor("#D8E9E4"),
            modifierLabel = Color.parseColor("#E8F2EF"),
            candidate = Color.parseColor("#D8E9E4"),
            primaryCandidateBackground = 0xFF0C6A6E.toInt(),
            bubbleFace = 0xFF3A8F92.toInt(),
            bubbleLabel = Color.parseColor("#E8F2EF"),
            keyStroke = Color.parseColor("#0C6A6E"),
            enterFace = Color.parseColor("#A83535"),
            enterStroke = Color.parseColor("#6F2222"),
            spaceWaves = true,
            waveColor = Color.parseColor("#AAC8C5"),
            pressedLabel = 0xFFFFFFFF.toInt()
        )

        // ---- 极灰 ----
        val EXTREME_GRAY = Skin(
            id = "extreme-gray",
            background = 0xFFE4E4E4.toInt(),
            keyFace = 0xFFFFFFFF.toInt(),
            modifierFace = 0xFFBCC1C7.toInt(),
            pressedFace = Color.parseColor("#D3D5D7"),
            label = Color.parseColor("#000000"),
            subLabel = Color.parseColor("#666666"),
            code = Color.parseColor("#59616D"),
            accent = Color.parseColor("#66707A"),
            shortcutSelected = 0xFF2563EB.toInt(),
            keycaps = true,
            spaceFace = Color.parseColor("#FFFFFF"),
            toolbarLabel = Color.parseColor("#5E646C"),
            modifierLabel = Color.parseColor("#20242A"),
            candidate = Color.parseColor("#20242A"),
            primaryCandidateBackground = Color.parseColor("#D3D5D7"),
            keyStroke = 0,
            keyShadow = Color.parseColor("#96989B"),
            keyShadowOffsetRatio = 0.025f,
            enterFace = Color.parseColor("#BCC1C7"),
            enterStroke = 0,
            spaceWaves = false
        )

        /** 与极灰外观相同，仅 id 不同。 */
        val WUQUE_GRAY = EXTREME_GRAY.copy(id = "wuque-gray")

        // ---- 简约黑白：白底黑色描边 ----
        val SIMPLE_BW = Skin(
            id = "simple-bw",
            background = 0xFFFFFFFF.toInt(),
            keyFace = 0xFFFFFFFF.toInt(),
            modifierFace = 0xFFFFFFFF.toInt(),
            pressedFace = 0xFFE8E8E8.toInt(),
            label = 0xFF111111.toInt(),
            subLabel = 0xFF6B6B6B.toInt(),
            code = 0xFF4B5563.toInt(),
            accent = 0xFF111111.toInt(),
            shortcutSelected = 0xFF2563EB.toInt(),
            keycaps = true,
            toolbarLabel = 0xFF111111.toInt(),
            modifierLabel = 0xFF111111.toInt(),
            candidate = 0xFF111111.toInt(),
            primaryCandidateBackground = 0xFFF2F2F2.toInt(),
            bubbleFace = 0xFFFFFFFF.toInt(),
            bubbleLabel = 0xFF111111.toInt(),
            keyStroke = 0xFF111111.toInt(),
            keyStrokeWidthRatio = 0.022f,
            enterStroke = 0xFF111111.toInt()
        )

        // ---- jian-hei：深色底与深灰键帽 ----
        val JIAN_HEI = Skin(
            id = "jian-hei",
            background = 0xFF1C1C1E.toInt(),
            keyFace = 0xFF3A3A3C.toInt(),
            modifierFace = 0xFF3A3A3C.toInt(),
            pressedFace = 0xFF5C5C5E.toInt(),
            label = 0xFFFFFFFF.toInt(),
            subLabel = 0xFFAEAEB2.toInt(),
            code = 0xFFC7C7CC.toInt(),
            accent = 0xFFFFFFFF.toInt(),
            shortcutSelected = 0xFF2563EB.toInt(),
            keycaps = true,
            toolbarLabel = 0xFFFFFFFF.toInt(),
            modifierLabel = 0xFFFFFFFF.toInt(),
            candidate = 0xFFFFFFFF.toInt(),
            primaryCandidateBackground = 0xFF2C2C2E.toInt(),
            bubbleFace = 0xFF3A3A3C.toInt(),
            bubbleLabel = 0xFFFFFFFF.toInt()
        )

        // ---- 机械革命：深灰键帽，带描边、阴影与立体表面效果 ----
        val MECHANICAL_REVOLUTION = Skin(
            id = "mechanical-revolution",
            background = 0xFF333333.toInt(),
            keyFace = 0xFF3D3D3D.toInt(),
            modifierFace = 0xFF3A3A3A.toInt(),
            pressedFace = 0xFF303030.toInt(),
            label = 0xFFBDBDBD.toInt(),
            subLabel = 0xFF969696.toInt(),
            code = 0xFFB8C0C2.toInt(),
            accent = 0xFFBDBDBD.toInt(),
            shortcutSelected = 0xFF747779.toInt(),
            keycaps = true,
            toolbarLabel = 0xFFCCD1D2.toInt(),
            modifierLabel = 0xFFBDBDBD.toInt(),
            candidate = 0xFFE0E4E5.toInt(),
            primaryCandidateBackground = 0xFF383C3E.toInt(),
            bubbleFace = 0xFF303436.toInt(),
            bubbleLabel = 0xFFE0E4E5.toInt(),
            keyStroke = 0xFF171717.toInt(),
            keyStrokeWidthRatio = 0.021f,
            keyShadow = 0xFF181818.toInt(),
            keyShadowOffsetRatio = 0.025f,
            enterStroke = 0xFF171717.toInt(),
            keyBevelHighlight = 0xFF424242.toInt(),
            keyCornerScale = 0.36f,
            keyBottomRadiusRatio = 0.20f,
            keyFaceHighlight = 0xFF424242.toInt(),
            keyDishDepth = 0.25f,
            keySmileRatio = 0.055f
        )

        /** 与 LIGHT_CAPS 外观相同，仅 id 不同。 */
        val WANFANG = LIGHT_CAPS.copy(id = "wanfang")

        /**
         * Order here matters only to byId, which returns the first entry whose id matches. All ten
         * ids are distinct, so each id resolves to exactly one preset. A preset left out of this
         * list can never come back from byId or appearanceFor, even though it stays reachable
         * directly through its property.
         */
        val ALL: List<Skin> = listOf(
            LIGHT_CAPS, SIMPLE_BW, JIAN_HEI, DARK_FLAT, MONO,
            DAIQING, EXTREME_GRAY, WUQUE_GRAY, MECHANICAL_REVOLUTION, WANFANG
        )

        /**
         * Scans ALL in order and compares ids exactly, case included. Any id not in the list, such
         * as an outdated stored value, falls back to LIGHT_CAPS instead of failing, so callers
         * always receive a usable skin. For example, byId("mono") returns LIGHT_CAPS, because the
         * monochrome preset's id is "mono-dark".
         */
        fun byId(id: String): Skin =
            ALL.firstOrNull { it.id == id } ?: LIGHT_CAPS

        /** 简约黑白在非宽布局下改用较细的描边，其余皮肤按 id 查找。 */
        fun appearanceFor(skinId: String, simpleBwLayout: String = "wide"): Skin {
            // Every skin other than simple-bw goes straight to byId without consulting the layout
            // policy. Simple-bw does the same when SimpleBwLayoutPolicy.isWide accepts the layout
            // string, which yields the stock SIMPLE_BW with its 0.022 stroke ratio. Whether the
            // default argument "wide" counts as wide is decided by isWide, not by this method.
            if (skinId != SIMPLE_BW.id || SimpleBwLayoutPolicy.isWide(simpleBwLayout)) return byId(skinId)
            // Builds a fresh copy on each call that keeps id "simple-bw" and every other SIMPLE_BW
            // field, replacing only keyStrokeWidthRatio with the policy's classic value. The
            // stored SIMPLE_BW preset and the ALL list stay untouched, and because the id is kept,
            // a later byId on this id still finds the original wide preset.
            return SIMPLE_BW.copy(keyStrokeWidthRatio = SimpleBwLayoutPolicy.CLASSIC_STROKE_WIDTH_RATIO)
        }
    }
}
