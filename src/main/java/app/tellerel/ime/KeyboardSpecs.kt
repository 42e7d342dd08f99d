/*
 * Builds KeyboardSpec descriptions for every keyboard page: the QWERTY and T9 letter pages,
 * numbers, symbols, shortcut menus, cursor and clipboard panels, emoji, the candidate grid and the
 * candidate menu. labelsFor turns a skin id into one of the predefined LabelSets. qwerty, t9,
 * numbers, symbols and cursorPanel then read key labels from that set. A secondary label on a key
 * goes through withSub or withModeSub, which look it up in SUB_ACTIONS, or turn it into a literal
 * insert when the key is listed in customSecondaryKeys. longPressOptions and longPressDefaultIndex
 * work as a pair over the same option list, and every builder returns a newly constructed spec
 * with no state kept in the object.
 */
package app.tellerel.ime

/**
 * Declarative specs for keyboard pages: which keys each page has, their labels and their actions.
 */
object KeyboardSpecs {
    // Sub label that sends a key's secondary action to reverse lookup.
    const val REVERSE_LOOKUP_SUB = "反查"

    /**
     * Number of word rows candidateGrid fills before it appends the page-navigation row; it also
     * bounds that method's distribution loop and filler padding.
     */
    private const val ROWS = 3

    const val WANFANG_REDO_LABEL = "↷"
    const val WANFANG_UNDO_LABEL = "↶"

    /**
     * The three letter rows hold 10, 9 and 7 letters. qwerty pairs letter i with entry i of
     * labels.digits, homeRow and bottomRow, and getOrElse yields "" (no secondary label) when a
     * list is shorter.
     */
    private val ROW1 = "qwertyuiop".toList()
    private val ROW2 = "asdfghjkl".toList()
    private val ROW3 = "zxcvbnm".toList()

    /**
     * Fallback set that labelsFor returns for any id it does not list, and the base that several
     * other sets copy. An empty string in a pair or slot means "no secondary", because withSub
     * returns the key unchanged for "". In SUB_ACTIONS, "“" becomes an ASCII quote and "”" becomes
     * an unpaired quote.
     */
    val XUNFEI: LabelSet = LabelSet(
        "xunfei",
        listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"),
        listOf("~", "!", "@", "#", "%", "“", "”", "*", "?"),
        listOf("(", ")", "-", "_", ":", ";", "/"),
        "ab",
        "⌫",
        "符" to "",
        "123" to "",
        "",
        "",
        "中/英" to "",
        "回车",
    )
    /**
     * Several secondaries here are commands, not characters: 全选/剪切/复制/粘贴 map to edit actions, 剪贴
     * opens the clipboard panel, and 菜单/主题 open the Root and Skin shortcut pages. "()" inserts "("
     * through CHAR_ASCII, and "<>" is a CHAR_PAIR.
     */
    val FLAT: LabelSet = LabelSet(
        "flat",
        listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"),
        listOf("全选", "@", "#", "\$", "%", "!", "&", "*", "()"),
        listOf("_", "剪切", "复制", "粘贴", ";", ":", "?"),
        "Shift",
        "退格",
        "符" to "菜单",
        "123" to "主题",
        "<>",
        "剪贴",
        "中/英" to "表情",
        "回车",
    )
    /**
     * The right-function secondary 表情 resolves through SUB_ACTIONS to PANEL_EMOJI. Every other
     * label falls through to CHAR_ASCII with the label itself as the payload.
     */
    val MONO: LabelSet = LabelSet(
        "mono",
        listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"),
        listOf("@", "*", "+", "-", "=", "/", "#", "(", ")"),
        listOf("'", ":", "\"", "?", "!", "~", "\\"),
        "⇧",
        "⌫",
        "符" to "",
        "123" to "",
        "",
        "",
        "中/英" to "表情",
        "回车",
    )
    /**
     * Shares the fallback set's digit, home-row and bottom-row lists by reference, so editing
     * those lists changes both sets.
     */
    val DAIQING: LabelSet = LabelSet(
        "daiqing",
        XUNFEI.digits,
        XUNFEI.homeRow,
        XUNFEI.bottomRow,
        "转换",
        "退格",
        "符" to "",
        "123" to "",
        "",
        "",
        "中/英" to "",
        "回车",
    )
    /**
     * The two single-label slots hold "!" and "?". These are not in SUB_ACTIONS, so they resolve
     * to CHAR_ASCII with the label as the payload.
     */
    val EXTREME_GRAY: LabelSet = LabelSet(
        "extreme-gray",
        listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"),
        listOf("~", "@", "#", "\$", "%", "&", "*", "(", ")"),
        listOf("'", "/", "-", "_", ":", ";", "\\"),
        "⇧",
        "⌫",
        "符号" to "",
        "123" to "",
        "!",
        "?",
        "中/英" to "",
        "回车",
    )
    /**
     * The labels are identical to EXTREME_GRAY, but qwerty compares labels.id with WUQUE_GRAY.id
     * to choose a different layout. The id alone adds the semicolon key, a ten-key bottom row and
     * a function row that holds shift and backspace.
     */
    val WUQUE_GRAY: LabelSet = EXTREME_GRAY.copy(id = "wuque-gray")
    /**
     * SIMPLE_BW and SIMPLE_BW_CLASSIC differ only in id-independent labels: the wide variant shows
     * 中/英 on shift. labelsFor chooses between them with SimpleBwLayoutPolicy.isWide.
     */
    val SIMPLE_BW: LabelSet = XUNFEI.copy(id = "simple-bw", shiftLabel = "中/英")
    val SIMPLE_BW_CLASSIC: LabelSet = XUNFEI.copy(id = "simple-bw")
    val JIAN_HEI: LabelSet = XUNFEI.copy(id = "jian-hei")
    /**
     * Relabels the numbers key. qwerty additionally rewrites that key's sub action to SYMBOLS when
     * this id is active.
     */
    val MECHANICAL_REVOLUTION: LabelSet = XUNFEI.copy(id = "mechanical-revolution", secondFunction = "数字" to "")
    /**
     * This id makes qwerty replace its letter rows with the five-row arrangement from wanfangRows.
     */
    val WANFANG: LabelSet = XUNFEI.copy(id = "wanfang", shiftLabel = "⇧")

    /**
     * Default left side column for t9 when no combinations are supplied. Most keys show a
     * full-width glyph but carry an ASCII payload with CHAR_ASCII; only "…" is inserted as a
     * LITERAL.
     */
    private val T9_PUNCTUATION = listOf(
        Key("，", action = KeyAction.CHAR_ASCII, payload = ","),
        Key("。", action = KeyAction.CHAR_ASCII, payload = "."),
        Key("？", action = KeyAction.CHAR_ASCII, payload = "?"),
        Key("！", action = KeyAction.CHAR_ASCII, payload = "!"),
        Key("～", action = KeyAction.CHAR_ASCII, payload = "~"),
        Key(".", action = KeyAction.CHAR_ASCII, payload = "."),
        Key("…", action = KeyAction.LITERAL, payload = "…"),
        Key("：", action = KeyAction.CHAR_ASCII, payload = ":"),
        Key("；", action = KeyAction.CHAR_ASCII, payload = ";"),
        Key("、", action = KeyAction.CHAR_ASCII, payload = "/"),
        Key("@", action = KeyAction.CHAR_ASCII, payload = "@"),
    )

    /**
     * Gives a backspace key a secondary action; every other key is returned unchanged. "清空" maps
     * to BACKSPACE_SWIPE_CLEAR, and any other label goes through customSubActionFor, so a
     * character label becomes a LITERAL insert of itself. Unlike withSub, an empty label is not
     * short-circuited: it still produces sub "" with CHAR_ASCII and an empty payload.
     */
    fun withBackspaceSub(key: Key, label: String): Key {
        if (key.action != KeyAction.BACKSPACE) return key
        val (subAction, subPayload) = when (label) {
            "清空" -> KeyAction.BACKSPACE_SWIPE_CLEAR to ""
            else -> customSubActionFor(label)
        }
        return key.copy(
            sub = label,
            subAction = subAction,
            subPayload = subPayload,
        )
    }

    /**
     * True for the INPUT_MODE key, and for the LANGUAGE key that carries the reverse-lookup sub.
     * qwerty and t9 give both of these REVERSE_LOOKUP_SUB.
     */
    fun usesModeKeyMenu(key: Key): Boolean =
        key.action == KeyAction.INPUT_MODE ||
            (key.action == KeyAction.LANGUAGE && key.subAction == KeyAction.REVERSE_LOOKUP)

    /**
     * Checks run in order and the first match returns. Example: a CHAR key "a" whose sub is "~"
     * (CHAR_ASCII) yields [A, ~, a], uppercase, then sub, then lowercase, and
     * longPressDefaultIndex relies on that order.
     */
    fun longPressOptions(key: Key, simpleBwLayout: String = "wide"): List<Key> {
        val options = mutableListOf<Key>()
        if (key.action == KeyAction.SHORTCUT_PICK_SKIN && key.payload == Skin.SIMPLE_BW.id) {
            // Selection is compared against the coerced value, so an unrecognised stored layout
            // still marks whichever option coerce returns.
            val current = SimpleBwLayoutPolicy.coerce(simpleBwLayout)
            options += Key("宽体布局", action = KeyAction.SHORTCUT_PICK_SIMPLE_BW_LAYOUT, payload = "wide", selected = current == "wide")
            options += Key("经典布局", action = KeyAction.SHORTCUT_PICK_SIMPLE_BW_LAYOUT, payload = "classic", selected = current == "classic")
            return options
        }
        // A LANGUAGE key with the reverse-lookup sub gets no bubble options here; usesModeKeyMenu
        // returns true for the same keys.
        if (key.action == KeyAction.LANGUAGE && key.subAction == KeyAction.REVERSE_LOOKUP) return options
        // Matches the numbers key whose sub action qwerty switched to SYMBOLS. Its bubble holds a
        // single option that opens the symbols page.
        if (key.action == KeyAction.NUMBERS && key.subAction == KeyAction.SYMBOLS) {
            options += Key("符号", action = KeyAction.SYMBOLS)
            return options
        }
        // singleOrNull is null for an empty or multi-character main, so only single-character keys
        // reach the letter branch.
        val letter = key.main.singleOrNull()
        if (key.action == KeyAction.CHAR && letter != null && letter.isLetter()) {
            val lowercase = letter.lowercaseChar().toString()
            val uppercase = letter.uppercaseChar().toString()
            options += item(uppercase, KeyAction.LITERAL, uppercase)
            if (key.hasSubAction) {
                // When subPayload is empty, the sub label itself becomes the payload.
                options += item(key.sub, key.subAction, key.subPayload.ifEmpty { key.sub })
            }
            options += item(lowercase, KeyAction.LITERAL, lowercase)
            return options
        }
        // Example: t9Pad("2", "ABC") yields [A, B, C, 2, a, b, c]. longPressDefaultIndex then
        // picks the option whose main equals the sub "2", which is index 3.
        if (key.action == KeyAction.T9_LETTERS && key.main.isNotEmpty()) {
            key.main.forEach { letter ->
                val upper = letter.uppercaseChar().toString()
                options += item(upper, KeyAction.LITERAL, upper)
            }
            if (key.sub.isNotEmpty()) {
                options += item(key.sub, KeyAction.LITERAL, key.sub)
            }
            key.main.forEach { letter ->
                val lower = letter.lowercaseChar().toString()
                options += item(lower, KeyAction.LITERAL, lower)
            }
            return options
        }
        // Fallback for any other key: a single option for its secondary action, or no bubble at
        // all.
        return if (key.hasSubAction) {
            listOf(item(key.sub, key.subAction, key.subPayload.ifEmpty { key.sub }))
        } else {
            emptyList()
        }
    }

    /**
     * Expects the list that longPressOptions built for the same key. For the simple-bw skin tile
     * it returns the selected option, or 0 when none is selected (indexOfFirst gives -1, which is
     * coerced to 0). Any key that is not CHAR or T9_LETTERS starts at 0.
     */
    fun longPressDefaultIndex(key: Key, options: List<Key>): Int {
        if (key.action == KeyAction.SHORTCUT_PICK_SKIN && key.payload == Skin.SIMPLE_BW.id) {
            return options.indexOfFirst { it.selected }.coerceAtLeast(0)
        }
        if (key.action == KeyAction.T9_LETTERS) return options.indexOfFirst { it.main == key.sub }.coerceAtLeast(0)
        if (key.action != KeyAction.CHAR) return 0
        val letter = key.main.singleOrNull()
        if (letter?.isLetter() != true) return 0
        // With a sub, the list is [upper, sub, lower], so size/2 = 1 lands on the sub. Without a
        // sub it is [upper, lower], and lastIndex = 1 lands on lowercase. coerceAtLeast guards an
        // empty list, where lastIndex is -1.
        return if (key.hasSubAction) options.size / 2 else (options.lastIndex).coerceAtLeast(0)
    }

    /** Keys whose long-press bubble should start on the current value, not the first option. */
    fun usesSelectedBubbleDefault(key: Key): Boolean =
        usesModeKeyMenu(key) ||
            (key.action == KeyAction.SHORTCUT_PICK_SKIN && key.payload == Skin.SIMPLE_BW.id)

    /**
     * Plain bubble option with no secondary label of its own.
     */
    private fun item(
        label: String,
        action: KeyAction,
        payload: String,
    ): Key = Key(label, action = action, payload = payload)

    /**
     * Maps a secondary label to the action and payload it triggers. Labels absent from the table
     * become CHAR_ASCII with the label as the payload (see subActionFor). 中文 and 英文 both map to
     * LANGUAGE. The two page payloads are ShortcutPage entry names.
     */
    private val SUB_ACTIONS = mapOf(
        REVERSE_LOOKUP_SUB to (KeyAction.REVERSE_LOOKUP to ""),
        "“" to (KeyAction.CHAR_ASCII to "\""),
        "”" to (KeyAction.CHAR_UNPAIRED to "\""),
        "()" to (KeyAction.CHAR_ASCII to "("),
        "<>" to (KeyAction.CHAR_PAIR to "<>"),
        "全选" to (KeyAction.EDIT_SELECT_ALL to ""),
        "剪切" to (KeyAction.EDIT_CUT to ""),
        "复制" to (KeyAction.EDIT_COPY to ""),
        "粘贴" to (KeyAction.EDIT_PASTE to ""),
        "剪贴" to (KeyAction.PANEL_CLIPBOARD to ""),
        "菜单" to (KeyAction.SHORTCUT_PAGE to ShortcutPage.Root.name),
        "主题" to (KeyAction.SHORTCUT_PAGE to ShortcutPage.Skin.name),
        "中文" to (KeyAction.LANGUAGE to ""),
        "英文" to (KeyAction.LANGUAGE to ""),
        "表情" to (KeyAction.PANEL_EMOJI to ""),
    )

    /**
     * Examples: "@" gives CHAR_ASCII/"@", "复制" gives EDIT_COPY/"", and "" gives CHAR_ASCII/"".
     */
    internal fun subActionFor(label: String): Pair<KeyAction, String> = SUB_ACTIONS[label] ?: (KeyAction.CHAR_ASCII to label)

    /**
     * Collects every secondary label a set can show, plus the fixed 中文/英文 pair. Empty strings are
     * filtered out, but duplicates are kept.
     */
    internal fun allSubLabels(labels: LabelSet): List<String> = buildList {
        addAll(labels.digits)
        addAll(labels.homeRow)
        addAll(labels.bottomRow)
        add(labels.leftFunction.second)
        add(labels.secondFunction.second)
        add(labels.commaSub)
        add(labels.periodSub)
        add(labels.semicolonSub)
        add(labels.slashSub)
        add("中文")
        add("英文")
        add(labels.rightFunction.second)
    }.filter { it.isNotEmpty() }

    /**
     * An empty label returns the base unchanged, which is how "" slots mean "no secondary". With
     * custom set, character mappings become LITERAL inserts of the label.
     */
    private fun withSub(base: Key, label: String, custom: Boolean = false): Key {
        if (label.isEmpty()) return base
        val (subAction, subPayload) = if (custom) customSubActionFor(label) else subActionFor(label)
        return base.copy(sub = label, subAction = subAction, subPayload = subPayload)
    }

    /**
     * A non-custom "/" is shown as "/" in English mode and "、" in Chinese mode, and both insert
     * "/" via CHAR_ASCII. A custom "/" goes through withSub and becomes a LITERAL "/".
     */
    private fun withModeSub(base: Key, label: String, english: Boolean, custom: Boolean = false): Key =
        if (label == "/" && !custom) {
            base.copy(
                sub = if (english) "/" else "、",
                subAction = KeyAction.CHAR_ASCII,
                subPayload = "/",
            )
        } else {
            withSub(base, label, custom)
        }

    /**
     * Keeps command mappings as they are, but replaces any character-producing mapping
     * (CHAR_ASCII, CHAR_PAIR, CHAR_UNPAIRED) with a LITERAL insert of the label. For example, "“"
     * normally inserts an ASCII quote, while as a custom label it inserts "“" itself. "复制" stays
     * EDIT_COPY.
     */
    internal fun customSubActionFor(label: String): Pair<KeyAction, String> =
        subActionFor(label).let { (action, payload) ->
            if (label.isNotEmpty() && action in setOf(KeyAction.CHAR_ASCII, KeyAction.CHAR_PAIR, KeyAction.CHAR_UNPAIRED)) {
                KeyAction.LITERAL to label
            } else {
                action to payload
            }
        }

    /**
     * Any id not listed here, including Skin.LIGHT_CAPS, falls back to the default set.
     */
    fun labelsFor(skinId: String, simpleBwLayout: String = "wide"): LabelSet = when (skinId) {
        Skin.DARK_FLAT.id -> FLAT
        Skin.MONO.id -> MONO
        Skin.DAIQING.id -> DAIQING
        Skin.EXTREME_GRAY.id -> EXTREME_GRAY
        Skin.WUQUE_GRAY.id -> WUQUE_GRAY
        // Simple-bw has two label sets, chosen by the layout string rather than by the skin id.
        Skin.SIMPLE_BW.id -> if (SimpleBwLayoutPolicy.isWide(simpleBwLayout)) SIMPLE_BW else SIMPLE_BW_CLASSIC
        Skin.JIAN_HEI.id -> JIAN_HEI
        Skin.MECHANICAL_REVOLUTION.id -> MECHANICAL_REVOLUTION
        Skin.WANFANG.id -> WANFANG
        else -> XUNFEI
    }

    /**
     * Replaces qwerty's three letter rows with five rows. The first holds q, shift, cursor-left,
     * redo/undo, cursor-right, backspace and p; then come three eight-letter rows (wertyuio,
     * sdfghjkl, azxcvbnm); last comes qwerty's function row. Secondary labels come from
     * secondaryLabelsByLetter keyed by character, and a missing letter gets "" and so no
     * secondary.
     */
    private fun wanfangRows(labels: LabelSet, english: Boolean, functionRow: List<Key>): List<Row> {
        val secondary = labels.secondaryLabelsByLetter()
        fun letter(value: Char) = withModeSub(
            Key(value.toString()),
            secondary[value] ?: "",
            english,
            value in labels.customSecondaryKeys,
        )

        val topRow = listOf(
            letter('q'),
            Key(labels.shiftLabel, action = KeyAction.SHIFT, wide = true),
            Key("◀", action = KeyAction.CURSOR_LEFT),
            Key("↷", "↶", KeyAction.EDIT_REDO, subAction = KeyAction.EDIT_UNDO),
            Key("▶", action = KeyAction.CURSOR_RIGHT),
            Key(labels.backspaceLabel, action = KeyAction.BACKSPACE, wide = true),
            letter('p'),
        )
        val middleRow = "wertyuio".map(::letter)
        val bottomLeftRow = "sdfghjkl".map(::letter)
        val functionLetterRow = "azxcvbnm".map(::letter)

        return listOf(
            Row(topRow),
            Row(middleRow),
            Row(bottomLeftRow),
            Row(functionLetterRow),
            Row(functionRow),
        )
    }

    /**
     * Builds the 26-key page: three letter rows with secondaries, a bottom letter row framed by
     * shift and backspace, and a function row whose contents depend on the skin id.
     * reverseLookupEnabled defaults to true whenever modeKeyLabel is given. The spec id is built
     * from the label id, english, shapeSelection and the hash codes of the two space labels.
     */
    fun qwerty(
        labels: LabelSet,
        english: Boolean = false,
        shapeSelection: Boolean = false,
        spaceLabel: String = "",
        spaceSubLabel: String = "",
        modeKeyLabel: String? = null,
        reverseLookupEnabled: Boolean = modeKeyLabel != null,
    ): KeyboardSpec {
        val wuqueGray = labels.id == WUQUE_GRAY.id
        val topRow = ROW1.mapIndexed { i, c ->
            withModeSub(Key(c.toString()), labels.digits.getOrElse(i) { "" }, english, c in labels.customSecondaryKeys)
        }
        var middleRow = ROW2.mapIndexed { i, c ->
            withModeSub(Key(c.toString()), labels.homeRow.getOrElse(i) { "" }, english, c in labels.customSecondaryKeys)
        }
        // Appends a semicolon key, making the middle row ten keys wide. That is why this row's
        // leadingWeight is 0 for this skin and 0.5 for every other skin.
        if (wuqueGray) {
            middleRow = middleRow + withSub(
                Key(";", action = KeyAction.CHAR_ASCII, payload = ";"),
                labels.semicolonSub,
                custom = ';' in labels.customSecondaryKeys,
            )
        }
        val simpleBw = SimpleBwLayoutPolicy.isWideSimpleBw(labels)
        val mechanicalRevolution = labels.id == MECHANICAL_REVOLUTION.id
        // wideBottom covers wide simple-bw and MECHANICAL_REVOLUTION. For these, space widens from
        // 3.2 to 4.5, and the bottom letter row starts with the language/mode key instead of
        // shift.
        val wideBottom = simpleBw || mechanicalRevolution
        val spaceWeight = when {
            wideBottom -> 4.5f
            else -> 3.2f
        }
        // Space carries LANGUAGE as its secondary action.
        val space = Key(
            spaceLabel,
            spaceSubLabel,
            KeyAction.SPACE,
            spaceWeight,
            subAction = KeyAction.LANGUAGE,
        )
        val symbols = withSub(Key(labels.leftFunction.first, action = KeyAction.SYMBOLS, weight = 1.3f, wide = true), labels.leftFunction.second)
        var numbersKey = withSub(Key(labels.secondFunction.first, action = KeyAction.NUMBERS, weight = 1.3f, wide = true), labels.secondFunction.second)
        // Only this skin gets a numbers key whose secondary opens symbols, which is the case
        // longPressOptions detects with its NUMBERS/SYMBOLS branch.
        if (mechanicalRevolution) {
            // 机械革命：数字键的副操作改为符号。
            numbersKey = numbersKey.copy(subAction = KeyAction.SYMBOLS, subPayload = "")
        }
        // Without modeKeyLabel this is a LANGUAGE key whose sub is the reverse-lookup label when
        // enabled, and otherwise the set's right-function secondary. With modeKeyLabel it is an
        // INPUT_MODE key that always carries the reverse-lookup sub, whatever reverseLookupEnabled
        // says.
        val last = if (modeKeyLabel == null) {
            withSub(
                Key(labels.rightFunction.first, action = KeyAction.LANGUAGE, weight = 1.3f, wide = true),
                if (reverseLookupEnabled) REVERSE_LOOKUP_SUB else labels.rightFunction.second,
            )
        } else {
            withSub(Key(modeKeyLabel, action = KeyAction.INPUT_MODE, weight = 1.3f, wide = true), REVERSE_LOOKUP_SUB)
        }
        val enter = Key(labels.enterLabel, action = KeyAction.ENTER, weight = 1.6f, wide = true)
        // The WUQUE_GRAY bottom row is zxcvbnm followed by comma, period and slash, ten keys in
        // all. In punctuation mode the comma and period keys show ASCII "," and "." but keep their
        // secondaries and payloads. In shape-selection mode they stay candidate picks "3" and "2".
        val bottomRow = if (wuqueGray) {
            buildList {
                ROW3.forEachIndexed { i, c ->
                    add(withModeSub(Key(c.toString()), labels.bottomRow.getOrElse(i) { "" }, english, c in labels.customSecondaryKeys))
                }
                val comma = commaKey(shapeSelection, labels)
                add(if (!shapeSelection) comma.copy(main = ",") else comma)
                val period = periodKey(shapeSelection, labels)
                add(if (!shapeSelection) period.copy(main = ".") else period)
                add(slashKey(labels))
            }
        } else {
            // On wide-bottom skins the language/mode key moves here with weight 1.5, in place of
            // shift.
            listOf(
                if (wideBottom) last.copy(weight = 1.5f) else Key(labels.shiftLabel, action = KeyAction.SHIFT, weight = 1.5f, wide = true),
                *ROW3.mapIndexed { i, c ->
                    withModeSub(Key(c.toString()), labels.bottomRow.getOrElse(i) { "" }, english, c in labels.customSecondaryKeys)
                }.toTypedArray(),
                Key(labels.backspaceLabel, action = KeyAction.BACKSPACE, weight = 1.5f, wide = true),
            )
        }
        // Branch order matters: MECHANICAL_REVOLUTION is also wideBottom, so its case must come
        // before the wideBottom case.
        val functionRow = when {
            // Shift and backspace live in this row because the WUQUE_GRAY bottom row has neither.
            // listOfNotNull drops the language/mode key when reverse lookup is off.
            wuqueGray -> listOfNotNull(
                Key(labels.shiftLabel, action = KeyAction.SHIFT, weight = 1.3f, wide = true),
                numbersKey,
                symbols,
                space,
                Key(labels.backspaceLabel, action = KeyAction.BACKSPACE, weight = 1.4f, wide = true),
                if (reverseLookupEnabled) last else null,
                enter.copy(weight = 1.5f),
            )
            labels.id == EXTREME_GRAY.id -> listOf(
                symbols,
                last,
                commaKey(shapeSelection, labels),
                space,
                periodKey(shapeSelection, labels),
                numbersKey,
                enter,
            )
            // No symbols key and no language key here: the language key already sits in the bottom
            // row, and symbols are reached through the numbers key's secondary.
            mechanicalRevolution -> listOf(
                numbersKey,
                commaKey(shapeSelection, labels),
                space,
                periodKey(shapeSelection, labels),
                enter,
            )
            // Same as the default row minus the language key, which wideBottom moved into the
            // bottom letter row.
            wideBottom -> listOf(
                symbols,
                numbersKey,
                commaKey(shapeSelection, labels),
                space,
                periodKey(shapeSelection, labels),
                enter,
            )
            else -> listOf(
                symbols,
                numbersKey,
                commaKey(shapeSelection, labels),
                space,
                periodKey(shapeSelection, labels),
                last,
                enter,
            )
        }
        // The WANFANG id discards topRow, middleRow and bottomRow and uses wanfangRows with the
        // same function row.
        val rows = if (labels.id == WANFANG.id) {
            wanfangRows(labels, english, functionRow)
        } else {
            listOf(
                Row(topRow),
                Row(middleRow, leadingWeight = if (wuqueGray) 0f else 0.5f),
                Row(bottomRow),
                Row(functionRow),
            )
        }
        // Each metric cascades in the same order: wide simple-bw, then MECHANICAL_REVOLUTION, then
        // the two gray sets, then the default. keyRadius has no MECHANICAL_REVOLUTION branch, so
        // that skin gets the default 0.16.
        return KeyboardSpec(
            id = "qwerty-26-${labels.id}-${if (english) "en" else "zh"}-${if (shapeSelection) "shape-select" else "punct"}-${spaceLabel.hashCode()}-${spaceSubLabel.hashCode()}",
            rows = rows,
            horizontalPadding = if (simpleBw) 0.016f else if (mechanicalRevolution) 0.006f else if (labels.id == EXTREME_GRAY.id || wuqueGray) 0.013f else 0.008f,
            bottomPadding = if (simpleBw) 0.028f else if (mechanicalRevolution) 0.008f else if (labels.id == EXTREME_GRAY.id || wuqueGray) 0.032f else 0.008f,
            gap = if (simpleBw) 0.020f else if (mechanicalRevolution) 0.006f else if (labels.id == EXTREME_GRAY.id || wuqueGray) 0.021f else 0.012f,
            rowGap = if (simpleBw) 0.024f else if (mechanicalRevolution) 0.008f else if (labels.id == EXTREME_GRAY.id || wuqueGray) 0.026f else 0.012f,
            keyRadius = if (simpleBw) 0.22f else if (labels.id == EXTREME_GRAY.id || wuqueGray) 0.11f else 0.16f,
        )
    }

    /**
     * In shape-selection mode this position becomes a pick of candidate 3. Otherwise it shows a
     * full-width comma that inserts "," via CHAR_ASCII, and its secondary is custom when ',' is in
     * customSecondaryKeys.
     */
    private fun commaKey(shapeSelection: Boolean, labels: LabelSet): Key =
        if (shapeSelection) {
            Key("3", action = KeyAction.CAND_PICK, payload = "3")
        } else {
            withSub(Key("，", action = KeyAction.CHAR_ASCII, payload = ","), labels.commaSub, custom = ',' in labels.customSecondaryKeys)
        }

    /**
     * Shape-selection mode turns the period position into a pick of candidate 2. Otherwise it
     * shows a full-width period that inserts ".".
     */
    private fun periodKey(shapeSelection: Boolean, labels: LabelSet): Key =
        if (shapeSelection) {
            Key("2", action = KeyAction.CAND_PICK, payload = "2")
        } else {
            withSub(Key("。", action = KeyAction.CHAR_ASCII, payload = "."), labels.periodSub, custom = '.' in labels.customSecondaryKeys)
        }

    /**
     * Only the WUQUE_GRAY bottom row uses this slash key.
     */
    private fun slashKey(labels: LabelSet): Key =
        withSub(Key("/", action = KeyAction.CHAR_ASCII, payload = "/"), labels.slashSub, custom = '/' in labels.customSecondaryKeys)

    /**
     * The payload is the lowercased letters, so "ABC" sends "abc", and the sub is the digit shown
     * on the pad.
     */
    private fun t9Pad(sub: String, label: String): Key =
        Key(label, sub, KeyAction.T9_LETTERS, payload = label.lowercase())

    /**
     * Builds a 3x3 letter pad with a split key in the first cell. A right column holds backspace,
     * clear-composition and enter, and a bottom row holds symbols, numbers, space and the
     * language/mode key. A left side column scrolls through three visible rows. The letter rows
     * use sideColumnWeight as their leadingWeight, the same value passed as sideWeight.
     */
    fun t9(
        labels: LabelSet,
        combinations: List<Pair<String, String>> = emptyList(),
        modeKeyLabel: String? = null,
        reverseLookupEnabled: Boolean = modeKeyLabel != null,
    ): KeyboardSpec {
        val sideButtonWidth = 0.68f
        val sideColumnWeight = 0.72f
        val id = "t9-${labels.id}"
        // With no combinations, the side column shows the default punctuation. Otherwise each
        // (main, value) pair becomes a T9_COMBINATION key that sends value.
        val keys = if (combinations.isEmpty()) {
            T9_PUNCTUATION
        } else {
            combinations.map { (main, value) -> Key(main, action = KeyAction.T9_COMBINATION, payload = value) }
        }
        // The language/mode key gets the reverse-lookup sub only when that is enabled. Unlike
        // qwerty, it never shows the set's right-function secondary.
        val rows = listOf(
            Row(
                listOf(
                    Key("分词", "1", KeyAction.T9_SPLIT),
                    t9Pad("2", "ABC"),
                    t9Pad("3", "DEF"),
                    Key(labels.backspaceLabel, action = KeyAction.BACKSPACE, weight = sideButtonWidth, wide = true),
                ),
                leadingWeight = sideColumnWeight,
            ),
            Row(
                listOf(
                    t9Pad("4", "GHI"),
                    t9Pad("5", "JKL"),
                    t9Pad("6", "MNO"),
                    Key("清空", action = KeyAction.COMPOSING_CLEAR, weight = sideButtonWidth, wide = true),
                ),
                leadingWeight = sideColumnWeight,
            ),
            Row(
                listOf(
                    t9Pad("7", "PQRS"),
                    t9Pad("8", "TUV"),
                    t9Pad("9", "WXYZ"),
                    Key(labels.enterLabel, action = KeyAction.ENTER, weight = sideButtonWidth, wide = true, enterRole = 2),
                ),
                leadingWeight = sideColumnWeight,
            ),
            Row(
                listOf(
                    Key("符", action = KeyAction.SYMBOLS, weight = 0.72f, wide = true),
                    Key("123", action = KeyAction.NUMBERS, weight = 0.85f, wide = true),
                    Key(" ", "0", KeyAction.SPACE, 1.75f),
                    withSub(
                        Key(
                            modeKeyLabel ?: labels.rightFunction.first,
                            action = if (modeKeyLabel == null) KeyAction.LANGUAGE else KeyAction.INPUT_MODE,
                            weight = sideButtonWidth,
                            wide = true,
                        ),
                        if (reverseLookupEnabled) REVERSE_LOOKUP_SUB else "",
                    ),
                ),
                trailingWeight = 0.68f,
            ),
        )
        return KeyboardSpec(
            id = id,
            rows = rows,
            sideKeys = keys,
            sideWeight = sideColumnWeight,
            scrollableRows = 3,
        )
    }

    /**
     * Symbol keys are 0.72 wide and digits 1.16. Each numbers row sums to 0.72+0.72+3×1.16+1.22 =
     * 6.14, and the last row keeps the same column widths with ABC, "/", ".", "0", "=" and enter.
     */
    private fun numbersSymbol(label: String): Key =
        Key(label, weight = 0.72f)

    private fun numbersDigit(label: String): Key =
        Key(label, weight = 1.16f)

    /**
     * Four rows: two narrow symbol columns, a 3x3 digit block with 0 in the last row, and a right
     * column of space, calculator, backspace and enter. Only backspace and enter labels come from
     * the label set.
     */
    fun numbers(labels: LabelSet): KeyboardSpec {
        val rows = listOf(
            Row(listOf(numbersSymbol(","), numbersSymbol("+"), numbersDigit("1"), numbersDigit("2"), numbersDigit("3"), Key("空格", action = KeyAction.SPACE, weight = 1.22f, wide = true))),
            Row(listOf(numbersSymbol("_"), numbersSymbol("-"), numbersDigit("4"), numbersDigit("5"), numbersDigit("6"), Key("计算", action = KeyAction.CALCULATOR, weight = 1.22f, wide = true))),
            Row(listOf(numbersSymbol("@"), numbersSymbol("*"), numbersDigit("7"), numbersDigit("8"), numbersDigit("9"), Key(labels.backspaceLabel, action = KeyAction.BACKSPACE, weight = 1.22f, wide = true))),
            Row(listOf(Key("ABC", action = KeyAction.LETTERS, weight = 0.72f, wide = true), numbersSymbol("/"), Key(".", action = KeyAction.CHAR_ASCII, payload = ".", weight = 1.16f), numbersDigit("0"), Key("=", action = KeyAction.CHAR_ASCII, payload = "=", weight = 1.16f), Key(labels.enterLabel, action = KeyAction.ENTER, weight = 1.22f, wide = true))),
        )
        return KeyboardSpec(id = "numbers-${labels.id}", rows = rows)
    }

    /**
     * The top row has one tab per category, with the current tab drawn as the only non-wide tab.
     * Each Char of the category's glyph string becomes one LITERAL key in an eight-column grid.
     * The id includes the category, so each category gets its own spec id.
     */
    fun symbols(labels: LabelSet, category: SymbolCategory): KeyboardSpec {
        val keys = category.glyphs.toList()
        val topRow = Row(SymbolCategory.entries.map { Key(it.title, action = KeyAction.SYMBOL_CATEGORY, wide = it != category, payload = it.name) })
        val middleRows = keys.map { Key(it.toString(), action = KeyAction.LITERAL, payload = it.toString()) }
        val bottomRow = Row(
            listOf(
                Key("返", action = KeyAction.LETTERS, weight = 1.5f, wide = true),
                Key("123", action = KeyAction.NUMBERS, weight = 1.5f, wide = true),
                Key(" ", action = KeyAction.SPACE, weight = 3f),
                Key(labels.backspaceLabel, action = KeyAction.BACKSPACE, weight = 1.5f, wide = true),
                Key(labels.enterLabel, action = KeyAction.ENTER, weight = 1.5f, wide = true),
            ),
        )
        return KeyboardSpec(id = "symbols-${labels.id}-${category.name}", rows = listOf(topRow, bottomRow), moreKeys = middleRows, moreAutoColumns = 8, symbolAreaWeight = 3.4f)
    }

    /**
     * Entry names are used as SHORTCUT_PAGE payloads here and in SUB_ACTIONS, so renaming an entry
     * changes those payloads.
     */
    enum class ShortcutPage(val title: String) {
        Root("快捷设置"),
        Scheme("方案"),
        Skin("皮肤"),
        MySkins("我的皮肤"),
        CodeDisplay("编码显示"),
        Size("尺寸"),
        CharacterScope("检字范围"),
    }

    /**
     * Every page is a flat tile list in moreKeys with no rows. Selected flags are computed from
     * the arguments describing current settings, and back always returns to Root.
     */
    fun shortcuts(
        page: ShortcutPage,
        skinId: String,
        codeDisplay: Int,
        layout: String,
        shapes: List<SchemeCatalog.Scheme> = emptyList(),
        pinyins: List<SchemeCatalog.Scheme> = emptyList(),
        shapeTable: String = "",
        pinyinTable: String = "",
        characterScope: String = "all",
        searchNonGeneralOnEmpty: Boolean = false,
        workshopSkins: List<Pair<String, String>> = emptyList(),
    ): KeyboardSpec {
        val back = shortcutTile("返回", "‹", KeyAction.SHORTCUT_PAGE, ShortcutPage.Root.name)
        val keys = when (page) {
            ShortcutPage.Root -> listOf(
                shortcutEnter("方案", "案", ShortcutPage.Scheme),
                shortcutTile("拼音26键", "26", KeyAction.SHORTCUT_PICK_LAYOUT, "qwerty", layout == "qwerty"),
                shortcutTile("拼音9键", "9", KeyAction.SHORTCUT_PICK_LAYOUT, "t9", layout == "t9"),
                shortcutTile("符号", "符", KeyAction.SYMBOLS),
                shortcutTile("数字", "123", KeyAction.NUMBERS),
                shortcutTile("表情", "☺", KeyAction.PANEL_EMOJI),
                shortcutTile("颜文字", "^_^", KeyAction.PANEL_KAOMOJI),
                shortcutTile("剪贴板", "夹", KeyAction.PANEL_CLIPBOARD),
                shortcutTile("光标编辑", "↕", KeyAction.PANEL_CURSOR),
                shortcutEnter("皮肤", "皮", ShortcutPage.Skin),
                shortcutEnter("编码显示", "码", ShortcutPage.CodeDisplay),
                shortcutEnter("键盘尺寸", "⇕", ShortcutPage.Size),
                shortcutEnter("检字范围", "检", ShortcutPage.CharacterScope),
                shortcutTile("个人词库", "词", KeyAction.SHORTCUT_SETTINGS, "UserWords"),
                shortcutTile("形码设置", "形", KeyAction.SHORTCUT_SETTINGS, "Shape"),
                shortcutTile("拼音设置", "拼", KeyAction.SHORTCUT_SETTINGS, "Pinyin"),
                shortcutTile("学习造词", "学", KeyAction.SHORTCUT_SETTINGS, "Lexicon"),
                shortcutTile("全部设置", "⚙", KeyAction.SHORTCUT_SETTINGS),
                shortcutTile("恢复忘记的词", "复", KeyAction.SHORTCUT_RESTORE_WORDS),
                shortcutTile("收起菜单", "×", KeyAction.LETTERS),
            )
            // Shape schemes come first, then pinyin schemes. A card is selected when its file
            // equals the current table for its kind, and its glyph comes from
            // SchemeCatalog.glyphs.
            ShortcutPage.Scheme -> buildList {
                val glyphTitles = SchemeCatalog.glyphs(shapes + pinyins)
                shapes.forEach { add(shortcutCard(glyphTitles, it, KeyAction.SHORTCUT_PICK_SHAPE, shapeTable)) }
                pinyins.forEach { add(shortcutCard(glyphTitles, it, KeyAction.SHORTCUT_PICK_PINYIN, pinyinTable)) }
                add(shortcutTile("详细设置", "⚙", KeyAction.SHORTCUT_SETTINGS, "Scheme"))
                add(back)
            }
            ShortcutPage.Skin -> listOf(
                shortcutEnter("我的皮肤", "云", ShortcutPage.MySkins),
                shortcutTile("浅色键帽", "浅", KeyAction.SHORTCUT_PICK_SKIN, Skin.LIGHT_CAPS.id, skinId == Skin.LIGHT_CAPS.id),
                shortcutTile("简约黑白", "简", KeyAction.SHORTCUT_PICK_SKIN, Skin.SIMPLE_BW.id, skinId == Skin.SIMPLE_BW.id),
                shortcutTile("简黑", "黑", KeyAction.SHORTCUT_PICK_SKIN, Skin.JIAN_HEI.id, skinId == Skin.JIAN_HEI.id),
                shortcutTile("深色扁平", "深", KeyAction.SHORTCUT_PICK_SKIN, Skin.DARK_FLAT.id, skinId == Skin.DARK_FLAT.id),
                shortcutTile("墨灰", "墨", KeyAction.SHORTCUT_PICK_SKIN, Skin.MONO.id, skinId == Skin.MONO.id),
                shortcutTile("黛青", "黛", KeyAction.SHORTCUT_PICK_SKIN, Skin.DAIQING.id, skinId == Skin.DAIQING.id),
                shortcutTile("极致淡灰", "灰", KeyAction.SHORTCUT_PICK_SKIN, Skin.EXTREME_GRAY.id, skinId == Skin.EXTREME_GRAY.id),
                shortcutTile("无缺淡灰", "全", KeyAction.SHORTCUT_PICK_SKIN, Skin.WUQUE_GRAY.id, skinId == Skin.WUQUE_GRAY.id),
                shortcutTile("机械革命", "机", KeyAction.SHORTCUT_PICK_SKIN, Skin.MECHANICAL_REVOLUTION.id, skinId == Skin.MECHANICAL_REVOLUTION.id),
                shortcutTile("万方", "万", KeyAction.SHORTCUT_PICK_SKIN, Skin.WANFANG.id, skinId == Skin.WANFANG.id),
                back,
            )
            // Downloaded skins are inserted between the three fixed tiles and the return tile.
            // Each uses the first character of its title as its glyph, and take(1) gives "" for an
            // empty title.
            ShortcutPage.MySkins -> buildList {
                add(shortcutTile("导入皮肤文件", "入", KeyAction.SHORTCUT_SETTINGS, "SkinImport"))
                add(shortcutTile("同步皮肤", "↻", KeyAction.WORKSHOP_SYNC))
                add(shortcutTile("账号登录", "人", KeyAction.SHORTCUT_SETTINGS, "Account"))
                workshopSkins.forEach { (id, title) ->
                    add(shortcutTile(title, title.take(1), KeyAction.SHORTCUT_PICK_SKIN, id, skinId == id))
                }
                add(shortcutTile("返回皮肤", "‹", KeyAction.SHORTCUT_PAGE, ShortcutPage.Skin.name))
            }
            // Payloads are the literal strings "0", "1" and "2", while the selected flag compares
            // codeDisplay with the Settings constants.
            ShortcutPage.CodeDisplay -> listOf(
                shortcutTile("候选行", "候", KeyAction.SHORTCUT_PICK_CODE_DISPLAY, "0", codeDisplay == Settings.CODE_IN_BAR),
                shortcutTile("输入区", "输", KeyAction.SHORTCUT_PICK_CODE_DISPLAY, "1", codeDisplay == Settings.CODE_IN_EDITOR),
                shortcutTile("两处都显示", "双", KeyAction.SHORTCUT_PICK_CODE_DISPLAY, "2", codeDisplay == Settings.CODE_IN_BOTH),
                back,
            )
            // The first three tiles pick one scope, and the fourth toggles searchNonGeneralOnEmpty
            // on its own.
            ShortcutPage.CharacterScope -> listOf(
                shortcutTile("全部", "全", KeyAction.SHORTCUT_PICK_CHARACTER_SCOPE, "all", selected = characterScope == "all"),
                shortcutTile("GB18030", "GB", KeyAction.SHORTCUT_PICK_CHARACTER_SCOPE, "gb18030", selected = characterScope == "gb18030"),
                shortcutTile("通用规范汉字", "规", KeyAction.SHORTCUT_PICK_CHARACTER_SCOPE, "general_standard", selected = characterScope == "general_standard"),
                shortcutTile("空码查生僻字", "僻", KeyAction.SHORTCUT_TOGGLE_NON_GENERAL, selected = searchNonGeneralOnEmpty),
                back,
            )
            ShortcutPage.Size -> listOf(
                shortcutTile("键盘矮", "▼", KeyAction.SHORTCUT_KEYBOARD_SMALLER),
                shortcutTile("键盘高", "▲", KeyAction.SHORTCUT_KEYBOARD_BIGGER),
                shortcutTile("整体下降", "⇩", KeyAction.SHORTCUT_KEYBOARD_LOWER),
                shortcutTile("整体升高", "⇧", KeyAction.SHORTCUT_KEYBOARD_RAISE),
                shortcutTile("候选小", "小", KeyAction.SHORTCUT_CANDIDATE_SMALLER),
                shortcutTile("候选大", "大", KeyAction.SHORTCUT_CANDIDATE_BIGGER),
                shortcutTile("拖动调高", "拖", KeyAction.PANEL_RESIZE),
                shortcutTile("全部复位", "复", KeyAction.SHORTCUT_SIZE_RESET),
                back,
            )
        }
        return KeyboardSpec(id = "shortcuts-${page.name}", rows = emptyList(), moreKeys = keys)
    }

    /**
     * The caption goes into glyph, not into the key's sub, so tiles carry no secondary action.
     */
    private fun shortcutTile(label: String, sub: String, action: KeyAction, payload: String = "", selected: Boolean = false): Key =
        Key(label, action = action, payload = payload, autoSubcaption = true, glyph = sub, selected = selected)

    private fun shortcutEnter(label: String, sub: String, page: ShortcutPage): Key =
        shortcutTile(label, sub, KeyAction.SHORTCUT_PAGE, page.name)

    /**
     * Falls back to the first character of the display name when SchemeCatalog gave no glyph for
     * this file.
     */
    private fun shortcutCard(
        glyphTitles: Map<String, String>,
        scheme: SchemeCatalog.Scheme,
        action: KeyAction,
        selectedId: String,
    ): Key =
        shortcutTile(
            label = scheme.display,
            sub = glyphTitles[scheme.file] ?: scheme.display.take(1),
            action = action,
            payload = scheme.file,
            selected = scheme.file == selectedId,
        )

    /**
     * A fixed four-row panel; the label set only supplies the backspace label.
     */
    fun cursorPanel(labels: LabelSet): KeyboardSpec {
        val rows = listOf(
            Row(
                listOf(
                    Key("全选", action = KeyAction.EDIT_SELECT_ALL, wide = true),
                    Key("剪切", action = KeyAction.EDIT_CUT, wide = true),
                    Key("复制", action = KeyAction.EDIT_COPY, wide = true),
                    Key("粘贴", action = KeyAction.EDIT_PASTE, wide = true),
                ),
            ),
            Row(
                listOf(
                    Key("行首", action = KeyAction.CURSOR_HOME, wide = true),
                    Key("↑", action = KeyAction.CURSOR_UP),
                    Key("↓", action = KeyAction.CURSOR_DOWN),
                    Key("行尾", action = KeyAction.CURSOR_END, wide = true),
                ),
            ),
            Row(
                listOf(
                    Key("清空", action = KeyAction.EDIT_CLEAR, wide = true),
                    Key("←", action = KeyAction.CURSOR_LEFT),
                    Key("→", action = KeyAction.CURSOR_RIGHT),
                    Key(labels.backspaceLabel, action = KeyAction.BACKSPACE, wide = true),
                ),
            ),
            Row(
                listOf(
                    Key("剪贴板", action = KeyAction.PANEL_CLIPBOARD, weight = 2f, wide = true),
                    Key("返回键盘", action = KeyAction.LETTERS, weight = 2f, wide = true),
                ),
            ),
        )
        return KeyboardSpec(id = "cursor", rows = rows)
    }

    /**
     * commonPhrases switches between clipboard history and saved phrases. The active tab is the
     * non-wide one. In phrases mode an add key appears and the phrases tab shrinks to 1.5, so the
     * tab row still totals 4 (2+1.5+0.5 versus 2+2).
     */
    fun clipboardPanel(
        items: List<String>,
        phrases: List<String> = emptyList(),
        commonPhrases: Boolean = false,
        pinned: List<String> = emptyList(),
    ): KeyboardSpec {
        // 顶部 tab：剪贴板 / 常用语
        val tabRow = Row(
            listOf(
                Key("剪贴板", action = KeyAction.CLIP_TAB, payload = "clipboard", wide = commonPhrases, weight = 2f),
                Key("常用语", action = KeyAction.CLIP_TAB, payload = "phrases", wide = !commonPhrases, weight = if (commonPhrases) 1.5f else 2f),
            ) + (
                if (commonPhrases) listOf(Key("＋", action = KeyAction.PHRASE_ADD_FROM_INPUT, weight = 0.5f, wide = true)) else emptyList()
                ),
        )
        // 底部操作行；词条由网格显示。
        val source = if (commonPhrases) phrases else items
        val bottom = if (commonPhrases) {
            listOf(
                Key("从剪贴板添加", action = KeyAction.PHRASE_ADD_FROM_CLIPBOARD, weight = 2f, wide = true),
                Key("返回键盘", action = KeyAction.LETTERS, weight = 2f, wide = true),
            )
        } else {
            listOf(
                Key("清空", action = KeyAction.CLIP_CLEAR, weight = 2f, wide = true),
                Key("返回键盘", action = KeyAction.LETTERS, weight = 2f, wide = true),
            )
        }

        // History entries long-press to save as a phrase, with pin and delete as extra actions.
        // Phrase entries use promote and delete. Only history entries can show as pinned.
        val gridItems = source.map { text ->
            Key(
                text,
                payload = text,
                action = KeyAction.CLIP_ITEM,
                longPressAction = if (commonPhrases) KeyAction.NONE else KeyAction.CLIP_SAVE_PHRASE,
                longPressActions = if (commonPhrases) {
                    listOf(KeyAction.PHRASE_PROMOTE, KeyAction.PHRASE_DELETE)
                } else {
                    listOf(KeyAction.CLIP_PIN, KeyAction.CLIP_DELETE)
                },
                pinned = !commonPhrases && pinned.contains(text),
            )
        }

        val editorRows = listOf(tabRow, Row(bottom))
        // An empty source yields a single NONE key holding a hint text, so the grid is never
        // empty.
        val gridRows = if (gridItems.isEmpty()) {
            listOf(
                Key(
                    if (commonPhrases) "还没有常用语，＋ 可以把输入框里的话存下来" else "复制过的内容会留在这里",
                    action = KeyAction.NONE,
                ),
            )
        } else {
            gridItems
        }
        return KeyboardSpec(
            id = if (commonPhrases) "clipboard-phrases" else "clipboard-history",
            rows = editorRows,
            moreKeys = gridRows,
            moreAutoColumns = 1,
            moreSelected = true,
            symbolAreaWeight = 4.3f,
        )
    }

    /**
     * The tab row is back, one tab per group, the kaomoji tab, then backspace. A group tab is
     * non-wide only when it is the active group in emoji mode. In kaomoji mode every group tab is
     * wide and only 颜 is not. A group index outside the list leaves every group tab wide.
     */
    fun emoji(items: List<String>, kaomoji: Boolean, groups: List<String>, group: Int): KeyboardSpec {
        val tabs = mutableListOf<Key>()
        tabs += Key("‹", action = KeyAction.LETTERS, weight = 0.8f, wide = true)
        groups.forEachIndexed { index, title ->
            tabs += Key(title, action = KeyAction.EMOJI_GROUP, payload = index.toString(), wide = kaomoji || index != group, weight = 0.85f)
        }
        tabs += Key("颜", action = KeyAction.EMOJI_KIND, payload = "kaomoji", wide = !kaomoji, weight = 0.85f)
        tabs += Key("⌫", action = KeyAction.BACKSPACE, weight = 1f, wide = true)
        val rows = listOf(Row(tabs))
        return KeyboardSpec(
            id = "emoji-${if (kaomoji) "kaomoji" else "emoji"}-$group",
            rows = rows,
            moreKeys = items.map { Key(it, action = KeyAction.EMOJI_PICK, payload = it) },
            moreAutoColumns = if (kaomoji) 4 else 8,
            sideWeight = 0f,
        )
    }

    /**
     * Candidate grid. With [codeOf] and words to show, a single-column list with each word's code;
     * otherwise up to three rows of words. The last row always carries 上一页/页码/下一页/收起.
     */
    fun candidateGrid(
        words: List<String>,
        pageNumber: Int,
        totalPages: Int,
        codeOf: ((String) -> String?)? = null,
    ): KeyboardSpec {
        // The reverse-lookup list is used only when codeOf is given and there are words. An empty
        // word list falls through to the grid path and produces three filler rows.
        if (codeOf != null && words.isNotEmpty()) {
            val page = Row(
                listOf(
                    Key("上一页", action = KeyAction.CAND_PREV_PAGE, wide = true),
                    Key("$pageNumber/$totalPages", action = KeyAction.CAND_COLLAPSE, wide = true),
                    Key("下一页", action = KeyAction.CAND_NEXT_PAGE, wide = true),
                    Key("收起", action = KeyAction.CAND_COLLAPSE, wide = true),
                ),
            )
            // The counter starts at 0 and is pre-incremented, so payloads are 1-based page
            // positions: the third word sends "3".
            var idx = 0
            val codeTable = words.map { word ->
                val code = codeOf(word).orEmpty()
                Key(
                    main = word,
                    payload = (++idx).toString(),
                    action = KeyAction.CAND_PICK,
                    code = code,
                )
            }
            return KeyboardSpec(
                id = "candidate-grid-reverse",
                rows = listOf(page),
                moreKeys = codeTable,
                moreAutoColumns = 1,
                symbolAreaWeight = 3f,
                moreShowsCode = true,
            )
        }
        val rows = mutableListOf<Row>()
        val total = words.size
        var cursor = 0
        // The loop stops when the words run out or three rows exist. Because the last row's width
        // is everything left, no word is ever dropped.
        while (cursor < total && rows.size < ROWS) {
            val rowsLeft = ROWS - rows.size
            // The width is the ceiling of remaining words over remaining rows. With 7 words:
            // ceil(7/3)=3, ceil(4/2)=2, ceil(2/1)=2, giving rows of 3, 2 and 2. With 2 words: 1
            // and 1, then one filler row.
            val width = (total - cursor + rowsLeft - 1) / rowsLeft
            val slice = words.drop(cursor).take(width)
            val keys = slice.mapIndexed { index, word ->
                Key(
                    main = word,
                    payload = (cursor + index + 1).toString(),
                    action = KeyAction.CAND_PICK,
                    code = codeOf?.invoke(word).orEmpty(),
                )
            }
            rows += Row(keys)
            cursor += width
        }
        // 候选不足三行时补空行。
        val filler = Row(listOf(Key("", action = KeyAction.CAND_COLLAPSE, weight = 4f)))
        // The same filler Row instance is appended as many times as needed, so the last row always
        // sits fourth.
        while (rows.size < ROWS) rows += filler
        rows += Row(
            listOf(
                Key("上一页", action = KeyAction.CAND_PREV_PAGE, wide = true),
                Key("$pageNumber/$totalPages", action = KeyAction.CAND_COLLAPSE, wide = true),
                Key("下一页", action = KeyAction.CAND_NEXT_PAGE, wide = true),
                Key("收起", action = KeyAction.CAND_COLLAPSE, wide = true),
            ),
        )
        return KeyboardSpec(id = "candidate-grid", rows = rows)
    }

    /**
     * Menu for a tapped candidate: promote, move to a position (only when there is more than one
     * position), and delete with a confirmation page.
     */
    fun candidateMenu(word: String, current: Int, total: Int, confirmingDelete: Boolean = false): KeyboardSpec {
        // Every row except the confirm key sends MENU_CANCEL, including the two text rows.
        if (confirmingDelete) {
            return KeyboardSpec(
                id = "candidate-menu-delete",
                rows = listOf(
                    Row(listOf(Key("删除「$word」？", action = KeyAction.MENU_CANCEL, weight = 4f))),
                    Row(listOf(Key("这个词会从词库里去掉，不能撤销", action = KeyAction.MENU_CANCEL, weight = 4f))),
                    Row(listOf(Key("确认删除", action = KeyAction.MENU_DELETE_CONFIRM, weight = 4f, wide = true))),
                    Row(listOf(Key("返回", action = KeyAction.MENU_CANCEL, weight = 4f, wide = true))),
                ),
            )
        }
        // Move targets are capped at 9. Example: total 3 and current 2 give keys 1, ·, 3, where
        // the dot cancels and the others send MENU_MOVE_TO with payload p. With total 1 the move
        // section is omitted, and a current value outside 1..maxPos shows no dot.
        val maxPos = minOf(total, 9)
        val rows = mutableListOf<Row>()
        rows += Row(listOf(Key("「$word」", action = KeyAction.MENU_CANCEL, weight = 4f)))
        rows += Row(listOf(Key("置顶", action = KeyAction.MENU_PROMOTE, weight = 4f, wide = true)))
        if (maxPos > 1) {
            rows += Row(listOf(Key("移到第几位", action = KeyAction.MENU_CANCEL, weight = 4f)))
            rows += Row(
                (1..maxPos).map { p ->
                    Key(if (p == current) "·" else p.toString(), action = if (p == current) KeyAction.MENU_CANCEL else KeyAction.MENU_MOVE_TO, weight = 1f, wide = p == current, payload = p.toString())
                },
            )
        }
        rows += Row(listOf(Key("删除该词", action = KeyAction.MENU_DELETE, weight = 4f, wide = true)))
        rows += Row(listOf(Key("取消", action = KeyAction.MENU_CANCEL, weight = 4f, wide = true)))
        return KeyboardSpec(id = "candidate-menu", rows = rows)
    }

    /**
     * The title labels the tab, and each Char of glyphs becomes one key in symbols(). Entry order
     * is tab order, and the entry name is used as the tab payload and in the spec id.
     */
    enum class SymbolCategory(val title: String, val glyphs: String) {
        Chinese("中文", "\u3002\uff0c\u3001\uff1b\uff1a\uff1f\uff01\u2026\u2014\u201c\u201d\u2018\u2019\uff08\uff09\u300a\u300b\u3008\u3009\u00b7\u3010\u3011\u300c\u300d\u300e\u300f\uff5e\uff0d\uffe5\uff20\uff03\uff05\uff06\uff0a\uff0b\uff1d\uff0f\uff3c\uff5c\uff3f"),
        English("英文", ".,;:?!'\"()[]{}<>@#\$%&*-_+=~/\\|^`"),
        Math("数学", "\uff0b\uff0d\u00d7\u00f7\uff1d\u2260\u2248\u2261\uff1c\uff1e\u2264\u2265\u00b1\u221e\u221a\u2211\u220f\u222b\u2208\u2209\u2282\u2283\u222a\u2229\u2220\u00b0\u2032\u2033\uff05\u2030\u2103\u2109\u00b2\u00b3\u00bd\u00bc\u00be"),
        Arrow("箭头", "\u2190\u2192\u2191\u2193\u2194\u2195\u2196\u2197\u2198\u2199\u21d0\u21d2\u21d1\u21d3\u21d4\u25c0\u25b6\u25b2\u25bc\u25c1\u25b7\u25b3\u25bd\u2794\u279c\u27a4\u27a2"),
        Number("序号", "\u2460\u2461\u2462\u2463\u2464\u2465\u2466\u2467\u2468\u2469\u246a\u246b\u246c\u246d\u246e\u246f\u2470\u2471\u2472\u2473\u3220\u3221\u3222\u3223\u3224\u3225\u3226\u3227\u3228\u3229\u2160\u2161\u2162\u2163\u2164\u2165\u2166\u2167\u2168\u2169"),
        Special("特殊", "\u2605\u2606\u2660\u2665\u2663\u2666\u266a\u266b\u203b\u00a7\u00b6\u2020\u2021\u25cb\u25cf\u25ce\u25c7\u25c6\u25a1\u25a0\u25b3\u25b2\u25bd\u25bc\u2600\u2601\u2602\u2603\u2713\u2714\u2715\u2716\u00a9\u00ae\u2122"),
    }
}
