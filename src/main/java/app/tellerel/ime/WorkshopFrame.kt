/*
 * Four edges of a key's rectangle, which the key comparators sort by.
 */
package app.tellerel.ime

data class WorkshopFrame(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)
