/*
 * Expands keypad letter groups into candidate pinyin strings against a syllable table, and maps
 * letter groups to keypad digits. The constructor builds the syllable initials and every syllable
 * prefix once. combinations then walks the groups, keeping a pruned, sorted set of partial parses,
 * and digits uses the companion's fixed group-to-digit table.
 */
package app.tellerel.ime

/**
 * 拼音九宫格组合推算：按音节表把按键字母组展开为拼音串。
 */
class T9(
    syllables: List<String>,
) {
    private val syllables = syllables.toHashSet()
    // 音节首字母（前一两个字母中不含元音的部分；以元音开头时为该元音本身）
    private val initials = run {
        val s = mutableSetOf<String>()
        // From "zhang" this keeps "z" and "zh", from "an" only "a", and from "ba" only "b",
        // because "ba" is two letters and contains a vowel.
        for (syl in syllables) for (k in 1..minOf(2, syl.length)) {
            val a = syl.substring(0, k)
            if (a.none { it in "aeiouv" }) s.add(a) else if (a.length == 1) s.add(a)
        }
        s.toSet()
    }
    // 全部音节的前缀闭包（裁枝用）
    private val prefixes = run {
        val s = mutableSetOf<String>()
        for (syl in syllables) for (k in 1..syl.length) s.add(syl.substring(0, k))
        s.toSet()
    }

    /**
     * 把九宫格字母组展开为拼音串，按音节数、再按字典序排序，最多返回 [limit] 个。
     *
     * 只保留能构成有效拼音前缀的组合；音节或声母之后可另起一个新音节。
     */
    fun combinations(groups: List<String>, limit: Int = 4): List<String> {
        if (groups.isEmpty()) return emptyList()
        // Each state holds the completed syllables joined together, the piece in progress, and how
        // many new-syllable breaks were taken.
        var states = listOf(Triple("", "", 0))
        for (group in groups) {
            val next = mutableListOf<Triple<String, String, Int>>()
            for ((done, partial, depth) in states) {
                for (letter in group) {
                    val extended = partial + letter
                    if (extended in prefixes) next.add(Triple(done, extended, depth))
                    // This branch closes the current piece and starts a new one. For groups abc,
                    // abc, the state with partial b also yields done b, partial a, depth 1, when
                    // some syllable starts with a.
                    if ((partial in syllables || partial in initials) && letter.toString() in prefixes) {
                        next.add(Triple(done + partial, letter.toString(), depth + 1))
                    }
                }
            }
            // No path survives this group, so the whole input has no pinyin reading.
            if (next.isEmpty()) return emptyList()
            // 每层按音节边界数、长度、字典序排序后保留 limit*24（至少 96）条路径
            states = next
                .distinct()
                .sortedWith(compareBy<Triple<String, String, Int>> { it.third }
                    .thenBy { it.first.length + it.second.length }
                    .thenBy { it.first + it.second })
                .take((limit * 24).coerceAtLeast(96))
        }
        // Different splits can spell the same string, which is why the results pass through
        // distinct. The trailing piece only has to be a syllable prefix, not a full syllable.
        return states
            .map { (done, partial, depth) -> done + partial to depth + 1 }
            .distinct()
            .sortedWith(compareBy<Pair<String, Int>> { it.second }.thenBy { it.first })
            .map { it.first }
            .distinct()
            .take(limit)
    }

    /** @return 字母组对应的数字串；任一组无对应数字则 null */
    fun digits(groups: List<String>): String? =
        groups.map { digitForGroup(it) ?: return null }.joinToString("")

    companion object {
        // The match ignores case. Any other group returns null, which makes digits return null.
        fun digitForGroup(group: String): Char? = when (group.lowercase()) {
            "abc" -> '2'
            "def" -> '3'
            "ghi" -> '4'
            "jkl" -> '5'
            "mno" -> '6'
            "pqrs" -> '7'
            "tuv" -> '8'
            "wxyz" -> '9'
            else -> null
        }
    }
}
