/*
 * Reopens the personal lexicon for a profile. It blanks the shown lexicon and closes any previous
 * session. It then opens a new session through UserDataIoGate.acquire and reads the lexicon on the
 * IO dispatcher. Finally it publishes either a summary or an error text.
 */
package app.tellerel.ime

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun personalWordsLoad(
    profile: String,
    lexicon: MutableState<JdimeSession.Lexicon?>,
    summary: MutableState<String>,
    addStatus: MutableState<String>,
    session: MutableState<JdimeSession?>,
    dataRoot: java.io.File,
    shapeTable: MutableState<String>,
) {
        lexicon.value = null
        summary.value = "正在读取…"
        addStatus.value = ""
        val previous = session.value
        // The session is cleared before the close, so anyone reading session.value sees null
        // rather than a session that is being closed.
        session.value = null
        if (previous != null) {
            // NonCancellable lets the close finish even if this coroutine is cancelled partway
            // through.
            withContext(NonCancellable + Dispatchers.IO) {
                UserDataIoGate.run { previous.close() }
            }
        }
        val opened =
            UserDataIoGate.acquire(
                open = {
                    JdimeSession.open(
                        java.io.File(dataRoot, profile).absolutePath,
                        table = shapeTable.value.takeIf { profile == "shape" },
                    )
                },
                close = { it?.close() },
            )
        session.value = opened
        if (opened == null) {
            summary.value = "打不开${if (profile == "pinyin") "拼音" else "形码"}词库"
            return
        }
        val value =
            withContext(Dispatchers.IO) {
                // runCatching turns an exception from lexicon into null, and the summary line
                // below reports that as a read failure.
                UserDataIoGate.run { runCatching { opened.lexicon(5000) }.getOrNull() }
            }
        lexicon.value = value
        summary.value = value?.let(::summaryOf) ?: "读取词库失败：" + JdimeCore.lastError
}
