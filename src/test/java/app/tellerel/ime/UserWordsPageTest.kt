/*
 * Drives the user-words page on a real pinyin session: one word is seeded through the engine, then
 * a word is added, deleted, exported and imported through the page. Helpers find text by scrolling
 * the page's list, since items off screen are not in the tree, and wait up to five seconds for
 * background work. Document launches go through DocumentResults, answered with the file last given
 * to pick.
 */
package app.tellerel.ime

import android.content.Context
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The user words page as SettingsAppContent shows it, driven as a user drives it. */
@RunWith(SharedNativeRunner::class)
class UserWordsPageTest {
    @get:Rule val compose = createComposeRule()

    /**
     * performScrollToNode succeeds only if some list item has this text, so a caught failure makes
     * shown a plain existence check.
     */
    private fun shown(text: String) =
        runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess

    private fun waitFor(text: String) = compose.waitUntil(5_000) { shown(text) }

    private fun tap(text: String) {
        waitFor(text)
        compose.onNodeWithText(text).performClick()
    }

    /**
     * Deletion is confirmed by the count label reaching left and the word no longer being found in
     * the list.
     */
    private fun delete(word: String, left: Int) {
        tap(word)
        compose.onNodeWithText("删除").performClick()
        waitFor("共 $left 条")
        assertFalse(shown(word))
    }

    @Test
    fun listAddDeleteExportImport() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertNull(BundledDataRoot.prepare(context, Settings(context)).error)
        // The seed word is added and the session closed before the page opens, so the list starts
        // at 1 entry.
        JdimeSession.open("${context.filesDir}/jdime/pinyin", null, JdimeCore.OPEN_FORCE_PINYIN)!!.run {
            assertNotNull(addUser("wjs", "王建设", JdimeSession.CATEGORY_USER, null))
            close()
        }
        val documents = DocumentResults(context)
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides documents) { UserWordsPage(PaddingValues()) }
        }
        waitFor("共 1 条")
        waitFor("王建设")

        // Add: the code is derived from the word, then the word is listed.
        compose.onNode(hasText("词条") and hasSetTextAction()).performTextInput("中文书")
        // The code appearing shows the page derived it from the word typed into the entry field.
        waitFor("zhongwenshu")
        tap("添加到个人词库")
        waitFor("已添加到拼音个人词库。")
        waitFor("共 2 条")

        delete("王建设", 1)

        // Export, delete what was exported, import it back.
        val file = File(context.cacheDir, "words.txt")
        // The file is picked before the tap, so the export writes into it.
        documents.pick(file)
        tap("导出")
        waitFor("已导出 1 条词。")
        // Only 中文书 remains after 王建设 was deleted, hence one exported entry, written as code, tab,
        // word.
        assertTrue(file.readText().contains("zhongwenshu\t中文书"))
        // Emptying the list means the import's count of 1 can only come from the exported file.
        delete("中文书", 0)
        tap("导入")
        waitFor("已导入 1 条词。")
        waitFor("共 1 条")
        waitFor("中文书")
    }
}
