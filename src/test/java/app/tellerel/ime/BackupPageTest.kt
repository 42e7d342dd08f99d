/*
 * Drives BackupPage against DocumentResults, which answers every picker launch with the file last
 * passed to pick. The round-trip test exports to a zip and changes a setting and a personal word.
 * It then restores and checks that both came back and that the refresh callback ran once. The
 * damaged-backup test restores a zip whose database entry is plain text and checks the error
 * message, that the word survives and that refresh never ran. Personal words are checked by
 * opening a short-lived pinyin session on the deployed data.
 */
package app.tellerel.ime

import android.content.Context
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The backup page exports settings and personal words to a zip and restores them from one. */
@RunWith(SharedNativeRunner::class)
class BackupPageTest {
    @get:Rule val compose = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val settings = Settings(context)
    /**
     * A file must be picked before each click that launches a picker.
     */
    private val documents = DocumentResults(context)
    /**
     * Compose state, so the page recomposes when the test resets it and the test sees the messages
     * the page writes back.
     */
    private var status by mutableStateOf<String?>(null)
    private var refreshed = 0

    @Before
    fun show() {
        // Deploys the bundled data under filesDir/jdime, which the pinyin helper opens.
        assertNull(BundledDataRoot.prepare(context, settings).error)
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides documents) {
                Column { BackupPage({ refreshed++ }, status, { status = it }) }
            }
        }
    }

    /**
     * Opens a forced-pinyin session, runs body on it and closes it even if body throws.
     */
    private fun <T> pinyin(body: JdimeSession.() -> T): T =
        JdimeSession.open("${context.filesDir}/jdime/pinyin", null, JdimeCore.OPEN_FORCE_PINYIN)!!.run {
            try { body() } finally { close() }
        }

    private fun hasWord(word: String) = pinyin { lexicon().entries.any { it.word == word } }

    private fun restore(from: File): String {
        documents.pick(from)
        status = null
        compose.onNodeWithText("从备份恢复").performClick()
        compose.onNodeWithText("选择备份文件").performClick()
        // startsWith == false holds only once status is non-null and no longer starts with the
        // in-progress prefix. A null status gives null, not false, so the wait goes on.
        compose.waitUntil(5_000) { status?.startsWith("正在") == false }
        return status!!
    }

    @Test
    fun exportThenRestoreBringsSettingsAndWordsBack() {
        settings.autoSelect = true
        pinyin { addUser("wjs", "王建设", JdimeSession.CATEGORY_USER, null) }
        val zip = File(context.cacheDir, "backup.zip")
        documents.pick(zip)
        compose.onNodeWithText("导出备份").performClick()
        // The export must report exactly two files.
        compose.waitUntil(5_000) { status == "已导出 2 个文件。" }

        settings.autoSelect = false
        pinyin { removeUserEntry("wjs", "王建设") }
        assertFalse(hasWord("王建设"))

        val message = restore(zip)
        assertTrue(message, message.startsWith("已恢复 2 个文件"))
        // A new Settings instance reads the restored value from storage, not from this test's
        // object.
        assertTrue(Settings(context).autoSelect)
        assertTrue(hasWord("王建设"))
        // A successful restore calls the refresh callback exactly once.
        assertEquals(1, refreshed)
    }

    @Test
    fun damagedBackupIsRefused() {
        pinyin { addUser("wjs", "王建设", JdimeSession.CATEGORY_USER, null) }
        val zip = File(context.cacheDir, "damaged.zip")
        // A zip with only the pinyin database entry, holding text that is not a database.
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("user-data/pinyin/pinyin.db"))
            it.write("not a database".toByteArray())
        }
        assertEquals("恢复失败：备份里的 pinyin.db 不是个人词库文件", restore(zip))
        assertTrue(hasWord("王建设"))
        // A refused restore never calls refresh.
        assertEquals(0, refreshed)
    }
}
