/*
 * Holds a keyboard's label set, where each letter key in the three QWERTY rows takes its secondary
 * label from the list for its row, by position. secondaryLabelsByLetter flattens the rows and
 * punctuation labels into one map keyed by primary character. withSecondaryOverrides rebuilds the
 * rows from that map, with the overrides taking priority.
 */
package app.tellerel.ime

data class LabelSet(
    val id: String,
    val digits: List<String>,
    val homeRow: List<String>,
    val bottomRow: List<String>,
    val shiftLabel: String,
    val backspaceLabel: String,
    val leftFunction: Pair<String, String>,
    val secondFunction: Pair<String, String>,
    val commaSub: String,
    val periodSub: String,
    val rightFunction: Pair<String, String>,
    val enterLabel: String,
    val semicolonSub: String = "",
    val slashSub: String = "",
    val backspaceSub: String = "清空",
    /** Keys whose secondary label was overridden with a value different from the previous one. */
    val customSecondaryKeys: Set<Char> = emptySet()
) {
    fun withEnterLabel(label: String): LabelSet = copy(enterLabel = label)

    /**
     * A row list shorter than its row yields empty labels, so a nine-entry digits list gives 'p'
     * the label "".
     */
    fun secondaryLabelsByLetter(): Map<Char, String> {
        val out = mutableMapOf<Char, String>()
        "qwertyuiop".forEachIndexed { i, ch -> out[ch] = digits.getOrElse(i) { "" } }
        "asdfghjkl".forEachIndexed { i, ch -> out[ch] = homeRow.getOrElse(i) { "" } }
        "zxcvbnm".forEachIndexed { i, ch -> out[ch] = bottomRow.getOrElse(i) { "" } }
        out[','] = commaSub
        out['.'] = periodSub
        out[';'] = semicolonSub
        out['/'] = slashSub
        out['⌫'] = backspaceSub
        return out.toMap()
    }

    /** Apply per-key secondary labels, keyed by the primary character of each key. */
    fun withSecondaryOverrides(overrides: Map<Char, String>): LabelSet {
        // Returning this keeps customSecondaryKeys unchanged.
        if (overrides.isEmpty()) return this
        val defaults = secondaryLabelsByLetter()
        // An override wins; otherwise the current label stays.
        fun applied(ch: Char) = overrides[ch] ?: defaults[ch].orEmpty()
        // customSecondaryKeys only grows: an override equal to the current label (e.g. 'q' set to
        // its existing digit) is not recorded.
        return copy(
            digits = "qwertyuiop".map { applied(it) },
            homeRow = "asdfghjkl".map { applied(it) },
            bottomRow = "zxcvbnm".map { applied(it) },
            commaSub = overrides[','] ?: commaSub,
            periodSub = overrides['.'] ?: periodSub,
            semicolonSub = overrides[';'] ?: semicolonSub,
            slashSub = overrides['/'] ?: slashSub,
            backspaceSub = overrides['⌫'] ?: backspaceSub,
            customSecondaryKeys = customSecondaryKeys + overrides.filter { (k, v) ->
                defaults[k] != v
            }.keys
        )
    }
}
