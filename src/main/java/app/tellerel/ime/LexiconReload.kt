/*
 * Reloads an open session's lexicon on the IO dispatcher, publishes it and its summary to Compose
 * state, then bumps the settings' user-data generation.
 */
package app.tellerel.ime

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reloadLexicon(
    opened: JdimeSession,
    settings: Settings,
    sessionState: MutableState<JdimeSession?>,
    lexiconState: MutableState<JdimeSession.Lexicon?>,
    summaryState: MutableState<String>,
    summaryOf: (JdimeSession.Lexicon) -> String,
) {
    val next = withContext(Dispatchers.IO) {
        // Any exception from lexicon becomes null, which leaves the current lexicon and summary in
        // place.
        UserDataIoGate.run { runCatching { opened.lexicon(5000) }.getOrNull() }
    }
    // Only apply the result if the same session is still open.
    if (next != null && sessionState.value === opened) {
        lexiconState.value = next
        summaryState.value = summaryOf(next)
    }
    // This runs even when the reload failed or its result was discarded.
    settings.userDataGeneration += 1
}
