/*
 * Recomputes the representative same-code entry for a lexicon entry and publishes it to the given
 * state.
 */
package app.tellerel.ime

import androidx.compose.runtime.MutableState

internal suspend fun wordPropertiesRefresh(
    shape: Boolean,
    session: JdimeSession,
    entry: JdimeSession.LexiconEntry,
    same: MutableState<JdimeSession.SameCode?>,
) {
    same.value = session.representativeSameCode(shape, entry)
}
