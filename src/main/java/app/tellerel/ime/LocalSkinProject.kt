/*
 * Validates a workshop skin project given as JSON text and returns the parsed root object
 * unchanged. It checks the byte size, then scans the whole tree for nesting depth and forbidden
 * key names, then checks the header, embedded images, key overrides, the shared tokens with
 * Android values merged over them, and the keyboard rows. Checks stop at the first failure. A
 * failed check throws IllegalArgumentException from require, IllegalStateException from error, or
 * JSONException when a required field is missing or has the wrong type.
 */
package app.tellerel.ime

import org.json.JSONArray
import org.json.JSONObject

/** Validates mobile skin project files exported from the workshop before they are imported. */
internal object LocalSkinProject {
    /**
     * Allowed values for keyboard.layout and for the names under rowsByLayout.
     */
    private val layouts = setOf("qwerty", "nine", "split", "thirty", "wide", "mechanical", "gray")
    /**
     * Built-in key ids, which are the single letters a to z plus named keys. These ids may be
     * restyled in keys, and only these may appear in base rows.
     */
    private val nativeKeys = buildSet {
        addAll(('a'..'z').map(Char::toString))
        addAll(listOf(
            "", "", "", "", "",
            "pqrs", "", "wxyz",
            "shift", "backspace", "symbol", "number", "space", "language", "enter",
            "comma", "period", "semicolon", "slash",
        ))
    }
    /**
     * Commands a custom key's action may name, split on single spaces into a set.
     */
    private val commands = "aiPolish space backspace enter shift language symbols numbers cursorLeft cursorRight hideKeyboard quickInputMode quickAuxiliary quickShapeScheme reverseLookup calculator letters clipboard cursorPanel emoji kaomoji settings cursorUp cursorDown cursorHome cursorEnd deleteForward selectAll cut copy paste undo redo clearComposition candidatePreviousPage candidateNextPage candidateCollapse toggleLayout keyboardSmaller keyboardBigger keyboardLower keyboardRaise keyboardSizeReset"
        .split(' ').toSet()

    fun parse(text: String): JSONObject {
        // The size is measured in UTF-8 bytes, not characters. 6_291_456 is 6 × 1024 × 1024.
        require(text.toByteArray(Charsets.UTF_8).size <= 6_291_456) { "皮肤文件不能超过6MB" }
        val root = JSONObject(text)
        // The tree scan runs before any field is read, so deep or forbidden structures are
        // rejected first.
        inspect(root)
        // The version must equal the Int 1 or 2, so a parsed non-integer number fails.
        require(root.getString("format") == "tellerel.skin-project" && root["version"] in setOf(1, 2)) { "请选择工坊导出的 .mqtheme 完整皮肤文件" }
        require(root.getString("id").length in 1..150 && root.getString("name").isNotBlank() && root.getString("name").length <= 150) { "" }
        val extensions = root.optJSONObject("extensions")
        // extensions.skinKind is used first. An empty value falls back to nativePreset.type, and
        // if both are missing the kind is an empty string.
        val kind = extensions?.optString("skinKind")?.ifEmpty { null } ?: root.optJSONObject("extensions")?.optJSONObject("nativePreset")?.optString("type").orEmpty()
        require(kind != "desktop") { "这是桌面候选窗皮肤，请在工坊切换为移动端皮肤后导出" }
        val keys = root.getJSONObject("keys")
        val assets = root.getJSONObject("assets")
        // This check has no message, so a failure carries the default require message.
        require(keys.length() <= 600 && assets.length() <= 32)
        assets.keys().forEach { id ->
            val data = assets.getJSONObject(id).getString("data")
            // The limit covers the whole data URL, prefix included. Only the three MIME types and
            // unbroken base64 with at most two padding characters are accepted.
            require(data.length <= 2_796_266 && Regex("data:image/(png|jpeg|webp);base64,[A-Za-z0-9+/]+={0,2}").matches(data)) { "只支持不超过2MB的嵌入式PNG/JPEG/WebP图片" }
        }
        keys.keys().forEach { key ->
            // Custom keys match the pattern; all others must be built-in keys
            val custom = Regex("").matches(key)
            require(custom || key in nativeKeys) { "按键标识无效" }
            val value = keys.getJSONObject(key)
            // Lengths are counted in code points, so a character made of a surrogate pair counts
            // as one of the 20.
            listOf("label", "secondary").forEach { field -> if (value.has(field)) require(value.getString(field).codePointCount(0, value.getString(field).length) <= 20) }
            listOf("fill", "color").forEach { field -> if (value.has(field)) color(value, field) }
            // Each field is optional, and when present it must fall within its inclusive range.
            // For example, a weight of 7 fails.
            number(value, "weight", .5, 6.0); number(value, "heightScale", .5, 1.5); number(value, "radius", 0.0, 24.0); number(value, "fontSize", 10.0, 36.0)
            value.optJSONObject("image")?.let { image(it, assets, false); require(it["showLabel"] is Boolean) }
            if (custom) {
                // Custom keys are allowed only in version 2 and must have a label and an action.
                require(root.getInt("version") == 2 && value.has("label")); val action = value.getJSONObject("action")
                // A text action must be 1 to 32 code points long.
                when (action.getString("type")) { "text" -> require(action.getString("text").codePointCount(0, action.getString("text").length) in 1..32); "command" -> require(action.getString("command") in commands); else -> error("不支持的按键动作") }
            } else require(!value.has("action")) { "不能通过皮肤修改原有按键功能" }
        }
        val tokens = root.getJSONObject("tokens")
        // Android values override the shared tokens, and nested objects are merged key by key.
        val token = merge(tokens, root.getJSONObject("platforms").getJSONObject("android"))
        // Every listed colour is required.
        token.getJSONObject("colors").run { "background keyFace modifierFace pressedFace label subLabel code accent onAccent candidate candidateBackground primaryCandidateBackground primaryCandidateText bubbleFace bubbleLabel keyStroke".split(' ').forEach { color(this, it) } }
        token.getJSONObject("geometry").run { number(this, "gap", 2.0, 12.0, true); number(this, "padding", 4.0, 24.0, true); number(this, "radius", 0.0, 24.0, true); number(this, "keyHeight", 34.0, 76.0, true) }
        // Dish is optional. The background image may have an empty assetId.
        token.getJSONObject("material").run { number(this, "dish", 0.0, 100.0) }; val background = token.getJSONObject("background"); image(background, assets, true)
        val keyboard = token.getJSONObject("keyboard"); require(keyboard.getString("layout") in layouts)
        keyboard.optJSONObject("rowsByLayout")?.keys()?.forEach { layout ->
            require(layout in layouts); val rows = keyboard.getJSONObject("rowsByLayout").getJSONArray(layout); require(rows.length() in 4..8)
            // Row ids are unique within a layout. A base-N row must match element N of the default
            // rows for that layout, compared as JSON text. No key may appear twice across the
            // layout. Built-in keys are allowed only in base rows, and any other key must be
            // defined in keys.
            val usedKeys = HashSet<String>(); val ids = HashSet<String>(); repeat(rows.length()) { rowIndex -> val row = rows.getJSONObject(rowIndex); val rowId = row.getString("id"); require(rowId.matches(Regex("(base-[0-3]|r_[a-z0-9-]{1,48})")) && ids.add(rowId)); number(row, "heightScale", .6, 1.4, true); val rowKeys = row.getJSONArray("keys"); require(rowKeys.length() in 1..12); if (rowId.startsWith("base-")) require(rowKeys.toString() == WorkshopSkins.defaultRows(layout).getJSONObject(rowId.last().digitToInt()).getJSONArray("keys").toString()) { "" }; repeat(rowKeys.length()) { keyIndex -> val key = rowKeys.getString(keyIndex); require(usedKeys.add(key) && ((key in nativeKeys && rowId.startsWith("base-")) || (key.matches(Regex("")) && keys.has(key)))) } }
            // All four base rows must remain, and extra rows are allowed.
            require((0..3).all { "base-$it" in ids }) { "不能删除基础按键行" }
        }
        keyboard.optJSONObject("freeLayouts")?.let { WorkshopSkins.validateFreeLayouts(it, keys) }
        return root
    }

    /**
     * The first object is copied through its JSON text, so neither input is changed. When one side
     * is not an object, the second side's value replaces the first. For example, {a:{x:1}} merged
     * with {a:2} gives {a:2}.
     */
    private fun merge(first: JSONObject, second: JSONObject): JSONObject = JSONObject(first.toString()).also { out -> second.keys().forEach { key -> val left = first.optJSONObject(key); val right = second.optJSONObject(key); out.put(key, if (left != null && right != null) merge(left, right) else second.get(key)) } }
    /**
     * The root is depth 0 and arrays count as levels. The names __proto__, prototype and
     * constructor are rejected at any depth.
     */
    private fun inspect(value: Any?, depth: Int = 0) { require(depth <= 16) { "项目嵌套过深" }; if (value is JSONObject) value.keys().forEach { require(it !in setOf("__proto__", "prototype", "constructor")); inspect(value.get(it), depth + 1) } else if (value is JSONArray) repeat(value.length()) { inspect(value[it], depth + 1) } }
    /**
     * An optional field that is absent passes the check. A field that is present must be a finite
     * Number, so a numeric string such as "5" fails, and a required field that is missing throws
     * from get.
     */
    private fun number(value: JSONObject, field: String, min: Double, max: Double, required: Boolean = false) { if (!required && !value.has(field)) return; val item = value.get(field); require(item is Number && item.toDouble().isFinite() && item.toDouble() in min..max) { "$field 数值超出范围" } }
    /**
     * Only # followed by exactly 6 or 8 hex digits is accepted. The error message is the field
     * name.
     */
    private fun color(value: JSONObject, field: String) { require(value.getString(field).matches(Regex("#([0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})"))) { "$field" } }
    /**
     * Opacity (0 to 100) and fit (cover or contain) are required.
     */
    private fun image(value: JSONObject, assets: JSONObject, allowEmpty: Boolean) { val id = value.getString("assetId"); require((allowEmpty && id.isEmpty()) || assets.has(id)) { "图片引用不存在" }; number(value, "opacity", 0.0, 100.0, true); require(value.getString("fit") in setOf("cover", "contain")) }
}
