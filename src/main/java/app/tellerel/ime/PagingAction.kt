/*
 * Declares five plain paging outcomes, from PASS through SYMBOLS, with no data.
 */
package app.tellerel.ime

enum class PagingAction {
    PASS,
    CONSUME,
    PREVIOUS,
    NEXT,
    SYMBOLS,
}
