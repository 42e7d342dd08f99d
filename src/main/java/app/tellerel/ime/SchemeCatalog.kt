/*
 * Builds the list of code-table schemes for a profile by scanning <profile>/tables for .mb and
 * .jdx files and naming each one. A name comes from catalog.toml first, then from the built-in
 * name map, then from the file name itself. The pinyin profile puts a fixed stable order in front
 * when the full pinyin table exists, and the shape profile appends schemes listed by the native
 * core. resolve and defaultFor pick a scheme from that list, glyphs gives each scheme a short
 * label taken from its display name, and quickChoices narrows the list for quick switching. No
 * state is kept between calls, so each call reads the disk again.
 */
package app.tellerel.ime

import java.io.File

/**
 * 方案目录：列出 <profile>/tables/ 下的码表方案及其显示名。
 */
object SchemeCatalog {
    /**
     * The whole string must match, for example "1234.56.78.selfseg3". A "selfseg" followed by 0 or
     * by a number with a leading zero is rejected.
     */
    private val SELF_SEGMENTING_VERSION =
        Regex("\\d{4}\\.\\d{2}\\.\\d{2}\\.selfseg[1-9]\\d*")

    /**
     * Returns a length only when the remote version has the self-segmenting form and the remote id
     * is one of the two ids below. A null scheme or any other case gives null.
     */
    fun selfSegmentingMaxCodeLength(scheme: Scheme?): Int? {
        val source = scheme ?: return null
        if (!SELF_SEGMENTING_VERSION.matches(source.remoteVersion)) return null
        return when (source.remoteId) {
            "yuming" -> 5
            "yuling" -> 4
            else -> null
        }
    }

    data class Scheme(
        val file: String,
        val display: String,
        val id: String = "",
        val removable: Boolean = false,
        val remoteId: String = "",
        val remoteVersion: String = "",
    )

    /** Schemes listed by the native core; each line holds id, file, display, removable flag and optional remote id/version. */
    fun managed(root: File): List<Scheme> {
        /**
         * Any exception from the native call, or a null result, gives an empty list.
         */
        val raw = runCatching { JdimeCore.nativeListTables(root.absolutePath) }.getOrNull() ?: return emptyList()
        return raw.lineSequence().filter { it.isNotBlank() }.mapNotNull { line ->
            val parts = line.split('\t')
            // Lines with fewer than four tab-separated fields are dropped. For example,
            // "a\tb.jdx\tName\t1" gives id a, file b.jdx and removable true, with an empty remote
            // id and version.
            if (parts.size < 4) return@mapNotNull null
            Scheme(
                file = parts[1],
                display = parts[2],
                id = parts[0],
                removable = parts[3] == "1",
                remoteId = parts.getOrNull(4).orEmpty(),
                remoteVersion = parts.getOrNull(5).orEmpty(),
            )
        }.toList()
    }

    /**
     * Compares exact file names only.
     */
    fun isTonedDoublePinyin(scheme: String): Boolean =
        scheme == "caizi-double-zrlong.jdx" || scheme == "caizi-double-hxlong.jdx"

    private val NAMES = mapOf(
        "default.mb" to "",
        "" to "",
        "" to "",
        "zrlong.mb" to "",
        "hxlong.mb" to "",
        "shape-fixture.jdx" to "形码测试小表",
        "caizi-full-pinyin.jdx" to "",
        "caizi-double-natural.jdx" to "",
        "caizi-double-flypy.jdx" to "",
        "caizi-double-mspy.jdx" to "",
        "caizi-double-sogou.jdx" to "",
        "caizi-double-abc.jdx" to "",
        "caizi-double-ziguang.jdx" to "",
        "" to "",
        "caizi-double-pyjj.jdx" to "",
        "caizi-double-sitong.jdx" to "",
        "caizi-double-shoudao.jdx" to "",
        "caizi-double-zrlong.jdx" to "",
        "caizi-double-hxlong.jdx" to "",
        "caizi-double-custom.jdx" to "",
        "pinyin-fixture.jdx" to "拼音测试小表",
    )

    private val PINYIN_STABLE_SCHEMES = listOf(
        "caizi-full-pinyin.jdx",
        "caizi-double-natural.jdx",
        "caizi-double-flypy.jdx",
        "caizi-double-mspy.jdx",
        "caizi-double-sogou.jdx",
        "caizi-double-abc.jdx",
        "caizi-double-ziguang.jdx",
        "",
        "caizi-double-pyjj.jdx",
        "caizi-double-sitong.jdx",
        "caizi-double-shoudao.jdx",
        "caizi-double-zrlong.jdx",
        "caizi-double-hxlong.jdx",
        "caizi-double-custom.jdx",
    )

    /** 全拼方案的码表文件名。 */
    const val FULL_PINYIN = "caizi-full-pinyin.jdx"

    /**
     * A missing directory makes listFiles return null, which ends as an empty list. Each path is
     * prefixed with "supplemental/" and the paths are sorted by file name.
     */
    fun supplementalLexicons(root: File, profile: String): List<String> =
        File(root, "$profile/tables/supplemental").listFiles()
            ?.filter { it.isFile && (it.name.endsWith("") || it.name.endsWith("")) }
            ?.sortedBy { it.name }
            ?.map { "supplemental/${it.name}" }
            .orEmpty()

    fun list(root: File, profile: String): List<Scheme> {
        val tablesDir = File(root, "$profile/tables")
        val catalogNames = catalogNames(tablesDir)
        // Catalog names take priority over the built-in map, and an unknown file falls back to its
        // own name.
        val rawFiles = tablesDir.listFiles()
            ?.filter { it.isFile && (it.name.endsWith(".mb") || it.name.endsWith(".jdx")) }
            ?.sortedBy { it.name }
            ?.map { Scheme(it.name, catalogNames[it.name] ?: NAMES[it.name] ?: it.name) }
            .orEmpty()
        // Profiles other than pinyin and shape get only the directory files. Shape also gets the
        // native-managed schemes whose file contains a '/'.
        if (profile != "pinyin") {
            if (profile != "shape") return rawFiles
            return rawFiles + managed(root).filter { '/' in it.file }
        }
        // Without the full pinyin table, the fixed order is not applied.
        if (!File(tablesDir, FULL_PINYIN).isFile) return rawFiles
        val custom = File(tablesDir, "caizi-double-custom.schema.yaml")
        // Stable entries are listed whether or not their files exist. The custom entry appears
        // only when its schema.yaml exists. Every stable entry is a key in NAMES, so getValue does
        // not throw here.
        val stable = PINYIN_STABLE_SCHEMES
            .filterNot { it == "caizi-double-custom.jdx" && !custom.isFile }
            .map {
                val display = if (it == "caizi-double-custom.jdx") {
                    customSchemaName(custom) ?: NAMES.getValue(it)
                } else {
                    NAMES.getValue(it)
                }
                Scheme(it, display)
            }
        // Directory files already in the stable list are dropped, so no stable file appears twice.
        return stable + rawFiles.filter { it.file !in PINYIN_STABLE_SCHEMES }
    }

    /**
     * Uses only the built-in map, not catalog.toml.
     */
    fun displayName(file: String): String = NAMES[file] ?: file

    /**
     * Takes the first trimmed line that starts with "name:" and keeps the text after the first
     * colon. An empty value or any read error gives null, so the caller falls back to the map
     * name.
     */
    private fun customSchemaName(file: File): String? = runCatching {
        file.bufferedReader().useLines { lines ->
            lines.map { it.trim() }
                .firstOrNull { it.startsWith("name:") }
                ?.substringAfter(':')
                ?.trim()
                ?.trim(*charArrayOf())
                ?.takeIf { it.isNotEmpty() }
        }
    }.getOrNull()

    /**
     * glyphs uses the first run of digits in a display name, cut to two characters. For example,
     * "2009" gives "20".
     */
    private val VERSION = Regex("[0-9]+")

    /** Reads display names from catalog.toml sections (`file` and `display_name` keys), keyed by file name. */
    private fun catalogNames(tablesDir: File): Map<String, String> {
        // A section's pair is stored when the next "[" line arrives, or after the last line. A
        // section missing either key is skipped. A later section with the same file name
        // overwrites the earlier one. For example, file = "x/y.jdx" with display_name = "Y" stores
        // y.jdx -> Y.
        val catalog = File(tablesDir, "catalog.toml")
        if (!catalog.isFile) return emptyMap()
        val result = HashMap<String, String>()
        var sourceFile: String? = null
        var display: String? = null
        // A read error stops parsing, but earlier sections stay and the pending pair is still
        // stored below.
        runCatching {
            catalog.readLines().forEach { raw ->
                val line = raw.trim()
                if (line.startsWith("[")) {
                    if (sourceFile != null && display != null) {
                        result[sourceFile!!.substringAfterLast('/')] = display!!
                    }
                    sourceFile = null
                    display = null
                    return@forEach
                }
                val equals = line.indexOf('=')
                // A missing '=' (-1) or an empty key (0) skips the line.
                if (equals <= 0) return@forEach
                val key = line.substring(0, equals).trim()
                if (key != "file" && key != "display_name") return@forEach
                // Values not wrapped in double quotes are ignored.
                val value = line.substring(equals + 1).trim().unquote() ?: return@forEach
                if (key == "file") sourceFile = value else display = value
            }
        }
        if (sourceFile != null && display != null) {
            result[sourceFile!!.substringAfterLast('/')] = display!!
        }
        return result
    }

    private fun String.unquote(): String? {
        if (length < 2 || first() != '"' || last() != '"') return null
        // Escaped quotes are replaced before escaped backslashes, so "a\"b" becomes a"b.
        return substring(1, length - 1).replace("\\\"", "\"").replace("\\\\", "\\")
    }

    /** 为每个方案挑一个互不重复的字标，优先用跨方案只出现一次的字。 */
    fun glyphs(schemes: List<Scheme>): Map<String, String> {
        // Covers the basic CJK Unified Ideographs block.
        fun informative(c: Char) = c.code in 0x4E00..0x9FFF
        val frequency = HashMap<Char, Int>()
        // Each scheme counts a character at most once, so a count is the number of schemes whose
        // name contains that character.
        schemes.forEach { s -> s.display.toSet().filter(::informative).forEach { frequency[it] = (frequency[it] ?: 0) + 1 } }
        val used = HashSet<String>()
        // Each file maps to the first FAMILIES entry its display name contains, or to null.
        val family = schemes.associate { s ->
            s.file to FAMILIES.firstOrNull { s.display.contains(it) }
        }
        val familyCount = family.values.filterNotNull().groupingBy { it }.eachCount()
        return schemes.associate { s ->
            val names = s.display
            val f = family[s.file]
            val version = VERSION.find(names)?.value?.take(2)
            // Candidates come in this order. First is the family's first character if no other
            // scheme shares the family, or the version digits if it does. Then come characters
            // unique across schemes, then all of the name's characters, then the version, then the
            // first character.
            val candidates = ArrayList<String>()
            if (f != null && familyCount[f] == 1) candidates += f.take(1)
            else if (f != null && version != null) candidates += version
            names.filter(::informative).forEach { c -> if (frequency[c] == 1) candidates += c.toString() }
            names.filter(::informative).forEach { candidates += it.toString() }
            if (version != null) candidates += version
            candidates += names.take(1)
            // Schemes are handled in list order, so earlier schemes claim glyphs first. If every
            // candidate is taken, the first character is used even though it is already taken.
            val g = candidates.firstOrNull { it.isNotBlank() && it !in used } ?: names.take(1)
            used += g
            s.file to g
        }
    }

    /** 当前方案若不属于目标套装，恢复到该套装的首选默认方案。 */
    fun resolve(root: File, profile: String, chosen: String): String =
        chosen.takeIf { it.isNotEmpty() && list(root, profile).any { s -> s.file == it } }
            ?: defaultFor(root, profile).orEmpty()

    /** 默认方案：优先非测试小表；拼音优先非双拼方案。 */
    fun defaultFor(root: File, profile: String): String? {
        // Fixture tables are used only when no other scheme exists.
        val all = list(root, profile)
        val stable = all.filterNot { it.file.contains("fixture") }
        // For pinyin, the first non-fixture file without "double" in its name wins. Otherwise the
        // first non-fixture file is used.
        return stable.firstOrNull { profile == "pinyin" && !it.file.contains("double") }?.file
            ?: stable.firstOrNull()?.file
            ?: all.firstOrNull()?.file
    }

    /** Quick-switch choices: schemes whose file is a favorite, a default or the current one, without duplicates. */
    fun quickChoices(
        all: List<Scheme>,
        current: String,
        favorites: Set<String>,
        defaults: Set<String> = emptySet(),
    ): List<Scheme> {
        // The current scheme is always allowed. Results keep the order of all, and the first entry
        // for each file wins.
        val allowed = favorites + defaults + current
        return all.filter { it.file in allowed }.distinctBy { it.file }
    }

    /**
     * Non-blank pinyin favorites, falling back to full pinyin when none remain.
     * The current scheme is not merged here.
     */
    fun pinyinQuickFavorites(favorites: Set<String>): Set<String> =
        favorites.filterTo(LinkedHashSet()) { it.isNotBlank() }.ifEmpty { setOf(FULL_PINYIN) }

    /**
     * glyphs tests these entries in order and the first match wins, so their order matters.
     */
    private val FAMILIES = listOf(
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", ""
    )
}
