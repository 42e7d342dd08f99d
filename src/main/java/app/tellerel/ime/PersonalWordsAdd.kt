/*
 * Adds one code and word pair to the open personal lexicon, running the call on the IO dispatcher
 * inside UserDataIoGate. On failure it shows the error text; on success it publishes the refreshed
 * lexicon and clears the entry form. The adding flag is set around the IO call, and
 * personalWordsAddButtonLabel reads it.
 */
package app.tellerel.ime

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun personalWordsAdd(
    settings: Settings,
    wordDraft: WordInputDraft,
    profile: String,
    adding: MutableState<Boolean>,
    categoryFilter: MutableState<String>,
    opened: JdimeSession,
    code: String,
    word: String,
    addStatus: MutableState<String>,
    lexicon: MutableState<JdimeSession.Lexicon?>,
    summary: MutableState<String>,
    newWord: MutableState<String>,
    shapeWordValue: MutableState<TextFieldValue>,
    wordCaptureGeneration: MutableState<Int>,
    wordEvidenceVersion: MutableState<Int>,
    newCode: MutableState<String>,
    codeEdited: MutableState<Boolean>,
    lookupStatus: MutableState<String>,
) {
                        adding.value = true
                        val category =
                            categoryFilter.value.takeUnless { it == "all" }
                        val result =
                            withContext(Dispatchers.IO) { UserDataIoGate.run {
                                // If addUser returns null, the let block is skipped, so result
                                // stays null and the failure branch runs.
                                opened.addUser(code, word, JdimeSession.CATEGORY_USER, category)
                                    ?.let {
                                        // Without a filter, the result comes from tagCategoryExact
                                        // on the same code and word. With a filter, the lexicon is
                                        // reloaded with that category, using the same 5000
                                        // argument as personalWordsLoad.
                                        if (category == null) {
                                            opened.tagCategoryExact(
                                                code,
                                                word,
                                                JdimeSession.CATEGORY_USER,
                                            )
                                        } else {
                                            opened.lexicon(5000, category)
                                        }
                                    }
                            } }
                        // This is cleared before either branch, so the button label goes back to
                        // its idle text after both success and failure.
                        adding.value = false
                        if (result == null) {
                            // If JdimeCore.lastError is empty, a fixed "unknown reason" text is
                            // shown instead.
                            addStatus.value =
                                "添加失败：" +
                                    JdimeCore.lastError.ifEmpty { "未知原因" }
                        } else {
                            lexicon.value = result
                            summary.value = summaryOf(result)
                            // These counters are only ever incremented here, so each successful
                            // add gives them new values.
                            settings.userDataGeneration += 1
                            newWord.value = ""
                            shapeWordValue.value = TextFieldValue("")
                            // This resets the draft like personalWordsReset does, but with an
                            // empty word, so the next entry starts from a blank form.
                            wordDraft.reset("")
                            wordCaptureGeneration.value += 1
                            wordEvidenceVersion.value += 1
                            newCode.value = ""
                            codeEdited.value = false
                            lookupStatus.value = ""
                            // Only profile "pinyin" is named as the pinyin lexicon; any other
                            // profile is reported as the current shape-code lexicon.
                            addStatus.value =
                                "已添加到" +
                                    if (profile == "pinyin") "拼音个人词库。"
                                    else "当前形码个人词库。"
                        }
}
