/*
 * Holds one process-wide flag saying whether the input view is shown; any thread can set or read
 * it atomically.
 */
package app.tellerel.ime

import java.util.concurrent.atomic.AtomicBoolean

/** Process-lifetime IME state. */
object ImeRuntimeState {
    private val inputViewVisible = AtomicBoolean(false)

    fun setInputViewVisible(visible: Boolean) {
        inputViewVisible.set(visible)
    }

    fun isInputViewVisible(): Boolean = inputViewVisible.get()
}
