/*
 * Sizes and positions key popup bubbles above an anchor key. Bubbles may rise into a top overhang
 * but stay an edge padding away from its top. verticalHeight and bubbleTop use the same padding,
 * so a height from the first, placed by the second, fits between the anchor and the edge.
 * horizontalCellWidth splits the view width evenly among the cells.
 */
package app.tellerel.ime

import kotlin.math.max
import kotlin.math.min

internal object BubbleLayoutPolicy {

    fun verticalHeight(
        anchorTop: Float,
        rowHeight: Float,
        topOverhang: Float,
        gap: Float,
        count: Int,
    ): Float {
        // Example: rowHeight 100 and gap 1 give padding 2; with anchorTop 50 and overhang 20,
        // available is 67, so three rows (desired 276) shrink to 67.
        val edgePadding = maxOf(gap, rowHeight * 0.02f)
        val available = (anchorTop + topOverhang.coerceAtLeast(0f) - gap - edgePadding)
            .coerceAtLeast(0f)
        val desired = rowHeight * 0.92f * count.coerceAtLeast(0)
        return min(desired, available)
    }

    fun bubbleTop(
        anchorTop: Float,
        bubbleHeight: Float,
        topOverhang: Float,
        gap: Float,
        rowHeight: Float,
    ): Float {
        val edgePadding = maxOf(gap, rowHeight * 0.02f)
        return max(
            anchorTop - bubbleHeight - gap,
            -topOverhang.coerceAtLeast(0f) + edgePadding,
        )
    }

    fun horizontalCellWidth(
        keyWidth: Float,
        rowHeight: Float,
        viewWidth: Float,
        gap: Float,
        count: Int,
        widestLabel: Float,
    ): Float {
        val base = maxOf(keyWidth, rowHeight * 0.92f)
        // Widens the cell so the widest label takes at most 84 percent of it, limited by the
        // available width.
        val desired = if (widestLabel > 0f) maxOf(base, widestLabel / 0.84f) else base
        val available = (viewWidth - gap * 2f) / count.coerceAtLeast(1)
        return min(desired, available.coerceAtLeast(0f))
    }

    fun verticalList(modeKeyMenu: Boolean): Boolean = modeKeyMenu
}
