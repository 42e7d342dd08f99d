package app.tellerel.ime

/** One user-dictionary row; [hidden] marks the row as hidden. */
data class SystemDictionaryEntry(
    val code: String,
    val word: String,
    val hidden: Boolean,
)
