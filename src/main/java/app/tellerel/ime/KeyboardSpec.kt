/*
 * Immutable description of one keyboard layout: its rows, optional more, side and scrollable key
 * settings, and default spacing, padding and key rounding.
 */
package app.tellerel.ime

/**
 * As a data class, specs compare by value, and copy() can change single fields such as gap or
 * keyRadius.
 */
data class KeyboardSpec(
    val id: String,
    val rows: List<Row>,
    val moreKeys: List<Key> = emptyList(),
    val moreAutoColumns: Int = 0,
    val moreSelected: Boolean = false,
    val tileRowsPerViewport: Float = 0f,
    val moreShowsCode: Boolean = false,
    val sideKeys: List<Key> = emptyList(),
    val sideWeight: Float = 0f,
    val scrollableRows: Int = 0,
    val gap: Float = 0.008f,
    val rowGap: Float = 0.008f,
    val horizontalPadding: Float = 0.012f,
    val bottomPadding: Float = 0.012f,
    val keyRadius: Float = 0.16f,
    val symbolAreaWeight: Float = 0f,
)
