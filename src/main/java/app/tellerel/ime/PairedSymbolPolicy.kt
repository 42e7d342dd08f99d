package app.tellerel.ime

/**
 * Splits [text] at [caretUtf16], clamped to the text bounds, into the parts before and after the caret.
 */
object PairedSymbolPolicy {
  fun split(text: String, caretUtf16: Int): Pair<String, String> {
    // Out-of-range carets clamp: "abc" at 5 gives ("abc", ""), at -1 gives ("", "abc").
    val caret = caretUtf16.coerceIn(0, text.length)
    return text.substring(0, caret) to text.substring(caret)
  }
}
