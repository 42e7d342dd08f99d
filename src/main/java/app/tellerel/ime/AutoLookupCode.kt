/*
 * Suggests an entry code for a new personal word and writes it, with a status message, into shared
 * Compose state. It stops early when the word is empty, the code was typed by hand, shape
 * composition is unfinished or no session is open. Otherwise it waits, derives the code on the IO
 * dispatcher inside UserDataIoGate, and applies it only if no input changed meanwhile.
 */
package app.tellerel.ime

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun autoLookupCode(
    profile: String,
    wordDraft: WordInputDraft,
    newWordState: MutableState<String>,
    sessionState: MutableState<JdimeSession?>,
    codeEditedState: MutableState<Boolean>,
    newCodeState: MutableState<String>,
    lookupStatusState: MutableState<String>,
    shapeWordValueState: MutableState<TextFieldValue>,
    shapeTableState: MutableState<String>,
) {
    val word = newWordState.value.trim()
    val session = sessionState.value

    // An empty word clears the code only if it was not entered by hand, so a manual code survives
    // clearing the word.
    if (word.isEmpty()) {
        if (!codeEditedState.value) {
            newCodeState.value = ""
        }
        lookupStatusState.value = ""
        return
    }

    if (codeEditedState.value) {
        lookupStatusState.value = "已使用手动编码，修改词条后重新自动取码。"
        return
    }

    // An active composition span means character selection is still in progress, so deriving now
    // would use an unfinished word.
    if (profile == "shape" && shapeWordValueState.value.composition != null) {
        newCodeState.value = ""
        lookupStatusState.value = "完成选字后自动取码…"
        return
    }

    newCodeState.value = ""

    if (session == null) {
        lookupStatusState.value = "词库还在打开，开好后自动取码…"
        return
    }

    lookupStatusState.value = "正在自动取码…"
    val draftRevision = wordDraft.revision
    val currentShapeTable = shapeTableState.value
    // The typed-input snapshot is used only when the draft text equals the trimmed word, so its
    // keystrokes belong to this word.
    val draftSnapshot = if (profile == "shape" && wordDraft.text == word) {
        wordDraft.snapshot()
    } else {
        null
    }
    // Debounce typing before deriving the code.
    delay(180)
    val result = withContext(Dispatchers.IO) {
        UserDataIoGate.run {
            val inputCode = if (draftSnapshot != null) {
                session.deriveUserEntryCode(word, draftSnapshot)
            } else {
                null
            }
            // The flag is true when the code came from the actual input; a null there falls back
            // to deriving from the word alone.
            if (inputCode != null) inputCode to true
            else session.deriveUserEntryCode(word) to false
        }
    }

    // Apply the result only if nothing changed while the code was being derived.
    if (
        !codeEditedState.value &&
        newWordState.value.trim() == word &&
        sessionState.value === session &&
        shapeTableState.value == currentShapeTable &&
        wordDraft.revision == draftRevision
    ) {
        val (derivedCode, fromInput) = result
        newCodeState.value = derivedCode.orEmpty()
        lookupStatusState.value = when {
            derivedCode == null -> "无法完整自动取码，请手动输入编码。"
            profile == "pinyin" -> "已自动带出规范全拼，可直接修改。"
            fromInput -> "已按本次实际输入取码，可直接修改。"
            else -> "已按当前形码码表自动取码，可直接修改。"
        }
    }
}
