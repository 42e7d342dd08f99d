/*
 * A function that returns null for any item passed to it.
 */
package app.tellerel.ime

private val PersonalWordsNoKey: (Any?) -> Any? = { null }
