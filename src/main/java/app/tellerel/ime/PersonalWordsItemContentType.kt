/*
 * Maps a list index to its item's content type via the wrapped function.
 */
package app.tellerel.ime

private class PersonalWordsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
