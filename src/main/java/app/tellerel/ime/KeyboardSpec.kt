package app.tellerel.ime

/**
 * Every field but id and rows has a default, so a spec built from those two alone has no tiles, no
 * left column and zero free rows.
 */
data class KeyboardSpec(
    val id: String,
    val rows: List<Row>,
    val tiles: List<Key> = emptyList(),
    val tileColumns: Int = 0,
    val listStyle: Boolean = false,
    val tileRowsPerViewport: Float = 0f,
    val reverseCandidateList: Boolean = false,
    val leftColumn: List<Key> = emptyList(),
    val leftColumnWidth: Float = 0f,
    val leftColumnRows: Int = 0,
    val columnGapRatio: Float = 0.008f,
    val rowGapRatio: Float = 0.008f,
    val horizontalPaddingRatio: Float = 0.012f,
    val verticalPaddingRatio: Float = 0.012f,
    val cornerRadiusRatio: Float = 0.16f,
    val freeRows: Float = 0f,
)
