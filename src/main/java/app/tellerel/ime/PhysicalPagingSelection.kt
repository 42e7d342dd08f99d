package app.tellerel.ime

object PhysicalPagingSelection {
    /**
     * Converts a digit on the selectable candidates of one page into the one-based order value.
     *
     * [order] is the current candidate order. [start] and [end] are half-open page bounds, so
     * index `1` in a page starting at six is `order[6]`. Selection keys outside the nine
     * visible slots and slots that have no candidate yield null.
     */
    fun number(position: Int, start: Int, end: Int, order: List<Int>): Int? {
        if (position !in 1..9 || start < 0 || start >= end || end > order.size) return null
        // Results are one-based. With start 6 and position 2, index 7 is read, which is null when
        // end is 7.
        return order.getOrNull(start + position - 1)?.takeIf { start + position - 1 < end }?.let { it + 1 }
    }
}
