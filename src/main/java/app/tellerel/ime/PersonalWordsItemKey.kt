/*
 * Maps a list index to the key the wrapped function gives its item.
 */
package app.tellerel.ime

private class PersonalWordsItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
