/*
 * Clears the word draft and empties the shared session state before closing the old session
 * through UserDataIoGate.
 */
package app.tellerel.ime

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class PersonalWordsDisposable(
    private val wordDraft: WordInputDraft,
    private val sessionState: MutableState<JdimeSession?>,
) : DisposableEffectResult {
    override fun dispose() {
        wordDraft.reset()
        val session = sessionState.value
        sessionState.value = null
        session?.let {
            UserDataIoGate.execute { it.close() }
        }
    }
}
