/*
 * Drives the Advanced page and its edit page as Compose UI tests under Robolectric. showPages
 * composes both pages behind a page switch and a revision counter. click finds a node by exact
 * text, and waitFor polls by substring for up to 20 seconds. Each test first builds what the page
 * talks to: a local file server holding a zipped model and its JSON manifest, content-resolver
 * streams backed by a temp file, a result registry that answers every launch at once, or a
 * registered external editor. It then clicks through the pages and checks the stored Settings, the
 * files or the shown messages.
 */
package app.tellerel.ime

import android.app.Activity
import android.content.ComponentName
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stub.server.FileServer

/** The Advanced and Advanced edit pages as SettingsAppContent shows them: voice model, advanced text, import/export. */
@RunWith(SharedNativeRunner::class)
class AdvancedPageTest {
    /**
     * The Android rule gives a real ComponentActivity. It is the default result registry owner,
     * and the external-editor test moves its lifecycle.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * Built on the application context, so values a test writes here are the ones the composed
     * pages read.
     */
    private val settings = Settings(context)

    /** Advanced ⇄ Advanced edit under the revision key, with refresh and onDone as SettingsAppContent wires them. */
    private fun showPages(registry: ActivityResultRegistry? = null) = compose.setContent {
        // page picks which of the two pages is shown, and revision is bumped on every refresh or
        // onDone.
        val page = remember { mutableStateOf(Page.Advanced) }
        val revision = remember { mutableStateOf(0) }
        // A given registry is wrapped as the owner, so contracts the pages launch resolve through
        // it instead of through the activity.
        val owner = registry?.let { r -> object : ActivityResultRegistryOwner { override val activityResultRegistry = r } }
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides (owner ?: compose.activity)) {
            // Because the body is keyed on revision, each bump drops all remembered page state and
            // rebuilds the pages from settings.
            key(revision.value) {
                if (page.value == Page.AdvancedEdit) {
                    // onDone bumps revision before switching back, so the Advanced page is built
                    // fresh and shows what was just saved.
                    AdvancedEditPage(PaddingValues(), settings) { revision.value++; page.value = Page.Advanced }
                } else Column(Modifier.verticalScroll(rememberScrollState())) {
                    // The second argument is the refresh callback: it only bumps revision,
                    // rebuilding the Advanced page in place, for example after an install or a
                    // deletion.
                    AdvancedPage(settings, { revision.value++ }) { page.value = Page.AdvancedEdit }
                }
            }
        }
    }

    /**
     * Pass scroll = true for nodes lower down the scrolling column; performScrollTo brings them
     * into view before the click.
     */
    private fun click(text: String, scroll: Boolean = false) =
        compose.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()

    /**
     * A substring match is enough, so a message prefix can be awaited without its variable tail;
     * waitUntil throws if nothing matches in 20 seconds.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun voiceModelCheckDownloadThenUpToDateThenDelete() {
        // The subdirectory under the served temp directory repeats the host and path used in the
        // manifest's archiveUrl.
        val served = Files.createTempDirectory("voice").toFile()
        val dir = File(served, "update.example/voice-models/v1").apply { mkdirs() }
        // The archive holds two entries under sense-voice/: a zero-filled model file of 1024 ×
        // 1024 bytes and a one-line tokens file.
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { out ->
                out.putNextEntry(ZipEntry("sense-voice/model.int8.onnx")); out.write(ByteArray(1024 * 1024))
                out.putNextEntry(ZipEntry("sense-voice/tokens.txt")); out.write("<unk> 0\n".toByteArray())
            }
        }.toByteArray()
        File(dir, "m.zip").writeBytes(zip)
        // The manifest's sha256 is the lowercase hex digest of the exact archive bytes, and its
        // size is zip.size, so the downloaded archive has to match both.
        val sha = MessageDigest.getInstance("SHA-256").digest(zip).joinToString("") { "%02x".format(it) }
        File(dir, "sense-voice-small-int8.json").writeText(
            """{"version":"1","size":${zip.size},"sha256":"$sha","archiveUrl":"https://update.example/voice-models/v1/m.zip"}""")
        // Set before showPages, so the pages compose with voice input already switched on.
        settings.voiceInputEnabled = true
        showPages()
        // The server runs only inside use; the delete steps after it need no network.
        FileServer.start(served).use {
            click("检查更新", true)
            // The prefix ends at the comma after the version, so it matches the version-1 notice
            // whatever follows.
            waitFor("发现新版离线语音模型（1，")
            click("更新离线语音模型", true)
            // The success message, or the status line when the last progress message lands after it.
            waitFor("MB，版本 1）")
            click("检查更新", true)
            // The second check has to report version 1 as current, which proves the install was
            // recorded.
            waitFor("当前已是最新离线语音模型（1）")
        }
        click("删除离线语音模型", true)
        waitFor("已删除离线语音模型")
        // Deletion is checked both on disk, through isInstalled, and on the rebuilt page.
        assertFalse(VoiceModelManager.isInstalled(context))
        compose.onNodeWithText("尚未下载离线语音模型").assertExists()
    }

    @Test
    fun advancedTextIsCheckedBeforeSaving() {
        showPages()
        click("高级编辑")
        compose.onNode(hasSetTextAction()).performTextReplacement("yx")
        click("检查")
        waitFor("第 1 行缺少短语：yx")
        click("保存")
        // Saving invalid text is refused, so advancedText stays at its initial value.
        assertEquals("", settings.advancedText)
        // A tab-separated line passes, and it is stored exactly as typed.
        compose.onNode(hasSetTextAction()).performTextReplacement("yx\tname@example.com")
        click("保存")
        assertEquals("yx\tname@example.com", settings.advancedText)
        waitFor("检查通过：1 条固定短语")
    }

    @Test
    fun exportThenImportAndBadFileRefused() {
        // Both picker streams read and write this one file, so export followed by import
        // round-trips through it.
        val file = File(Files.createTempDirectory("advanced").toFile(), ADVANCED_EDIT_FILENAME)
        // The document pickers answer with one document, kept in this file.
        val document = Uri.parse("content://documents/$ADVANCED_EDIT_FILENAME")
        shadowOf(context.contentResolver).registerInputStreamSupplier(document) { file.inputStream() }
        shadowOf(context.contentResolver).registerOutputStreamSupplier(document) { file.outputStream() }
        // onLaunch answers every contract at once with RESULT_OK and the same document URI, so the
        // export and import pickers both get that file.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, Activity.RESULT_OK, Intent().setData(document))
            }
        }
        settings.advancedText = "yx\tname@example.com"
        showPages(registry)
        click("高级编辑")
        click("导出")
        waitFor("已导出")
        assertEquals("yx\tname@example.com", file.readText())
        // The field is cleared first, so a successful import visibly restores the text.
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        click("导入")
        waitFor("已导入")
        compose.onNode(hasSetTextAction()).assert(hasText("yx\tname@example.com"))
        // Two bytes ending in a zero byte; import must refuse them with the invalid null-character
        // message.
        file.writeBytes(byteArrayOf(0x61, 0))
        click("导入")
        waitFor("文件包含无效空字符")
    }

    @Test
    fun externalEditorChangesLoadOnReturn() {
        // Registered with an ACTION_EDIT filter for text/plain in the default category, so the
        // edit intent has a handler to resolve to.
        val editor = ComponentName("example.editor", "example.editor.Edit")
        shadowOf(context.packageManager).apply {
            addActivityIfNotPresent(editor)
            addIntentFilterForActivity(editor, IntentFilter(Intent.ACTION_EDIT).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("text/plain") })
        }
        showPages()
        click("高级编辑")
        click("外部编辑")
        // The edit intent is not started directly: it arrives in the started intent's
        // EXTRA_INTENT, and its data is the file-provider URI of the staged file.
        val edit = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("content://app.tellerel.ime.fileprovider/external_edit/$ADVANCED_EDIT_FILENAME", edit.data.toString())
        // The editor saves the staged file, then the settings activity comes back to the front.
        File(context.cacheDir, "external-edit/$ADVANCED_EDIT_FILENAME").writeText("dz\t某路 1 号\r\n")
        // Going back to STARTED and then to RESUMED replays the return to the front, which is when
        // the page reloads the staged file.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor("已载入外部编辑器保存的内容")
        // The CRLF the editor saved comes back as a plain LF.
        compose.onNode(hasSetTextAction()).assert(hasText("dz\t某路 1 号\n"))
    }
}
