/*
 * Restarts word entry from the current newWord text and increments both counters, marking a new
 * draft.
 */
package app.tellerel.ime

import androidx.compose.runtime.MutableState

internal suspend fun personalWordsReset(
    wordDraft: WordInputDraft,
    newWord: MutableState<String>,
    wordEvidenceVersion: MutableState<Int>,
    wordCaptureGeneration: MutableState<Int>,
) {
    wordDraft.reset(newWord.value)
    wordEvidenceVersion.value += 1
    wordCaptureGeneration.value += 1
}
