/*
 * Immutable value holding expected text, a start-to-end span, a change flag, a nonce, an epoch and
 * a revision.
 */
package app.tellerel.ime

data class WordInputCommit(
    val nonce: String,
    val epoch: Long,
    val revision: Long,
    val expectedText: String,
    val start: Int,
    val end: Int,
    val textChanged: Boolean,
)
