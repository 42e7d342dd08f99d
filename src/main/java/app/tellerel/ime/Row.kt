/*
 * Holds one row of keys, with leading and trailing weights and a height scale.
 */
package app.tellerel.ime

data class Row(
    val keys: List<Key>,
    val leadingWeight: Float = 0f,
    val trailingWeight: Float = 0f,
    val heightScale: Float = 1f,
)
