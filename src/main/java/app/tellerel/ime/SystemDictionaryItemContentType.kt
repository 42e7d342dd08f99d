package app.tellerel.ime

// Maps a lazy list index to the content type of the entry at that position.
class SystemDictionaryItemContentType(
    private val contentType: (SystemDictionaryEntry) -> Any?,
    private val items: List<SystemDictionaryEntry>
) : (Int) -> Any? {
    /**
     * Index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
