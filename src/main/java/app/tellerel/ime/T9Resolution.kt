/*
 * One scored T9 resolution; its spaced form defaults to the unspaced code.
 */
package app.tellerel.ime

data class T9Resolution(
    val code: String,
    val previewWord: String,
    val score: Long,
    val spaced: String = code,
)
