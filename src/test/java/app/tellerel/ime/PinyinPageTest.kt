/*
 * Drives the pinyin page inside PageHost and checks each action twice: in Settings, and in the
 * pinyin jdime.toml that refresh rewrites through BundledDataRoot.writeConfigs. The single test
 * runs in order, each step on the state the previous one left: auxiliary codes switched on, a
 * rejected table import, an accepted one, then the template export. File picks are answered by
 * PageHost with whatever host.picked holds at the moment of the tap.
 */
package app.tellerel.ime

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The pinyin settings through PinyinPage as SettingsAppContent calls it, on the engine stand-in. */
@RunWith(SharedNativeRunner::class)
class PinyinPageTest {
    @get:Rule
    val compose = pageComposeRule()

    @Test
    fun auxiliaryCodesOptionsImportAndTemplateExport() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val host = PageHost(compose, context)
        val settings = host.settings
        // A null error from prepare is required first, since pinyinConfig reads files under
        // host.root that refresh rewrites.
        assertNull(BundledDataRoot.prepare(context, settings).error)
        // Status lives outside the page's keyed block, so a message set through the callback
        // survives the revision bump that refresh causes.
        val status = mutableStateOf<String?>(null)
        host.show { refresh -> PinyinPage(settings, refresh, status.value) { status.value = it } }

        host.click("启用辅助码")
        assertTrue(settings.pinyinAuxiliaryEnabled)
        assertTrue(host.pinyinConfig().contains("[pinyin.auxiliary]\nenabled = true"))

        host.picked = host.file("bad.tsv", "你好\tr\n")
        host.click("导入辅助码")
        host.await("；原设置和码表保持不变。", substring = true)
        // The rejected import must leave the table setting at natural, matching the status saying
        // the original settings are kept.
        assertEquals("natural", settings.pinyinAuxiliaryTable)

        // Two lines of one character and one code each, counted by the success message as 2
        // characters and 2 code groups.
        host.picked = host.file("aux.tsv", "你\tr\n好\th\n")
        host.click("导入辅助码")
        host.await("导入成功：2 个字符、2 组辅码。", substring = true)
        assertEquals("custom", settings.pinyinAuxiliaryTable)
        assertTrue(host.pinyinConfig().contains("table = \"custom\"\ntrigger = \",\"\ncustom_file = \"auxiliary/"))

        val template = ByteArrayOutputStream()
        host.picked = Uri.parse("content://documents/template.tsv")
        // The shadow resolver routes writes to this URI into the buffer, so the export can be
        // compared with the engine's template text.
        shadowOf(context.contentResolver).registerOutputStream(host.picked, template)
        host.click("导出模板")
        host.await("已导出 UTF-8 辅助码模板", substring = true)
        assertEquals(JdimeCore.nativeAuxiliaryTemplate(), template.toString(Charsets.UTF_8))
    }
}
