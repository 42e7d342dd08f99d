/*
 * Drives the Appearance and SkinImport Compose pages under Robolectric as a user would, then reads
 * the results back from Settings, the external font store and the workshop skin list. `show` puts
 * in a fake ActivityResultRegistryOwner that answers every picker launch at once with the head of
 * `picks`. Each test must therefore queue one result per launch before it clicks, in click order.
 * Files handed back are written into the cache directory by `file`, so the page reads real bytes
 * through file Uris. Helpers scroll before clicking and wait for text, because imports, exports
 * and sync finish in the background.
 */
package app.tellerel.ime

import android.content.Context
import android.graphics.Color
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stub.server.SyncServer

/** The Appearance and SkinImport pages as a user drives them; file pickers answer with files of this test. */
@RunWith(SharedNativeRunner::class)
class AppearanceTest {
    @get:Rule val compose = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Built on the same application context the page uses, so values the page writes are read
     * straight back here.
     */
    private val settings = Settings(context)
    /**
     * Shared with the page; the label test polls its labelMessage to see when export and import
     * have finished.
     */
    private val ui = AppearanceUiState()
    /** What the next picker launches return, in order. */
    private val picks = ArrayDeque<Any?>()

    /**
     * Hosts the page inside the fake result registry, so file pickers never leave the test
     * process.
     */
    private fun show(page: @Composable () -> Unit) {
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    // Each launch takes the head of the queue; removeFirst throws if the test
                    // queued too few results. The value must match what the contract returns: the
                    // font test queues a list of Uris, the other tests a single Uri.
                    dispatchResult(code, picks.removeFirst())
                }
            }
        }
        val revision = mutableIntStateOf(0)
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                // verticalScroll lets performScrollTo bring controls below the visible area into
                // view before they are clicked.
                Column(Modifier.verticalScroll(rememberScrollState())) { key(revision.intValue) { page() } }
            }
        }
    }

    /**
     * The two empty lambdas stand for callback parameters this test does not observe.
     */
    private fun appearance() = show { AppearancePage(settings, { }, ui, { }) }
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Polls for up to 20 s for any node whose text contains the given text as a substring, so
     * longer status lines still match; it throws on timeout.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }
    private fun file(name: String, bytes: ByteArray) = Uri.fromFile(File(context.cacheDir, name).apply { writeBytes(bytes) })

    @Test
    fun choosingASkinAppliesIt() {
        appearance()
        click("深色扁平")
        assertEquals(Skin.DARK_FLAT.id, settings.skinId)
        // Checks both the stored id and the skin Settings resolves, so selection is saved and
        // applied.
        assertEquals(Skin.DARK_FLAT.background, settings.resolvedSkin().background)
    }

    @Test
    fun candidateColourIsSetByHex() {
        appearance()
        click("候选文字")
        // "#12" is too short for either accepted form, so the dialog must show the format hint and
        // leave the override unset.
        compose.onNode(hasSetTextAction()).performTextReplacement("#12")
        compose.onNodeWithText("确定").performClick()
        compose.onNodeWithText("请输入 #RRGGBB 或 #AARRGGBB").assertExists()
        assertNull(settings.candidateTextColorOverride)
        compose.onNode(hasSetTextAction()).performTextReplacement("#123456")
        compose.onNodeWithText("确定").performClick()
        // A valid six-digit value reaches the resolved skin's candidate colour.
        assertEquals(Color.parseColor("#123456"), settings.resolvedSkin().candidate)
    }

    @Test
    fun fontFileIsImportedAndRemoved() {
        val font = javaClass.getResourceAsStream("NotoSansLydian-Regular.ttf")!!.readBytes()
        // Two launches are queued: the real font for the first click, then 64 zero bytes that the
        // second click must reject.
        picks.addAll(listOf(listOf(file("Lydian.ttf", font)), listOf(file("fake.ttf", ByteArray(64)))))
        // Generation counter before import; it must grow once the font is stored.
        val generation = settings.externalFontsGeneration
        appearance()
        click("从手机文件载入（可多选）")
        waitFor("1. Lydian.ttf")
        assertTrue(settings.externalFontsGeneration > generation)
        click("从手机文件载入（可多选）")
        waitFor("不是有效的字体文件")
        click("移除")
        // After removal a fresh store instance lists no entries, so the removal reached storage.
        assertTrue(ExternalFontStore(context).entries().isEmpty())
    }

    @Test
    fun labelsExportThenImport() {
        // An empty file that serves as the export target and then as the import source (the same
        // Uri is queued twice).
        val target = file("labels.txt", ByteArray(0))
        // Robolectric opens file descriptors for "wt" by reflection the JVM refuses; the stream is handed in directly.
        shadowOf(context.contentResolver).registerOutputStreamSupplier(target) { File(target.path!!).outputStream() }
        picks.addAll(listOf(target, target))
        // Sets an override for q in the English map only.
        settings.setSecondaryLabelOverrides(mapOf('q' to "甲"), english = true)
        appearance()
        click("导出")
        compose.waitUntil(20_000) { ui.labelMessage.startsWith("已导出") }
        // Cleared between export and import, so only the imported file can bring the override
        // back.
        settings.clearAllSecondaryLabelOverrides()
        click("导入")
        compose.waitUntil(20_000) { ui.labelMessage.startsWith("已导入") }
        assertEquals("甲", settings.secondaryLabelOverrides(true)['q'])
        // The non-English map must hold "1" for q after the import.
        assertEquals("1", settings.secondaryLabelOverrides(false)['q'])
    }

    /**
     * Builds a minimal skin project: every listed colour token is "#204060", with fixed geometry,
     * an empty background asset and the "nine" keyboard layout.
     */
    private fun project(): JSONObject {
        val colors = JSONObject()
        ("background keyFace modifierFace pressedFace label subLabel code accent onAccent candidate " +
            "candidateBackground primaryCandidateBackground primaryCandidateText bubbleFace bubbleLabel keyStroke")
            .split(' ').forEach { colors.put(it, "#204060") }
        return JSONObject().put("format", "tellerel.skin-project").put("version", 1).put("id", "s1")
            .put("name", "青蓝").put("keys", JSONObject()).put("assets", JSONObject())
            .put("platforms", JSONObject().put("android", JSONObject()))
            .put("tokens", JSONObject().put("colors", colors)
                .put("geometry", JSONObject().put("gap", 6).put("padding", 8).put("radius", 6).put("keyHeight", 52))
                .put("material", JSONObject()).put("background", JSONObject().put("assetId", "").put("opacity", 100).put("fit", "cover"))
                .put("keyboard", JSONObject().put("layout", "nine")))
    }

    @Test
    fun workshopSkinsSyncFromTheServer() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // The port the server actually listens on is read back through port() instead of being
        // fixed.
        val server = SyncServer(0, null)
        try {
            // Seeds the server with one skin whose project is the JSON above.
            server.addSkin(UUID.randomUUID().toString(), "青蓝", 0, project().toString())
            val api = CloudServerAddress.parse("http://127.0.0.1", "${server.port()}", "")
            // saveServer must report true here.
            assertTrue(CloudSync.saveServer(context, api, null).getOrThrow())
            // Registering leaves the device logged in, so the sync button can fetch the account's
            // skins.
            CloudSync.register(context, "小红", "hong@example.com", "secret1").getOrThrow()
            appearance()
            click("同步我的皮肤")
            waitFor("已同步 1 份皮肤")
            // WorkshopSkins.list yields (id, name) pairs; only the names are compared here.
            assertEquals(listOf("青蓝"), WorkshopSkins.list(context).map { it.second })
        } finally {
            server.close()
        }
    }

    @Test
    fun skinFileIsImportedAndApplied() {
        val project = project()
        // The first file swaps every colour for "blue", which is not a hex value, so its import
        // must fail; the second file is valid.
        picks.addAll(listOf(file("bad.mqtheme", project.toString().replace("#204060", "blue").toByteArray()),
            file("s.mqtheme", project.toString().toByteArray())))
        show { SkinImportPage(settings) }
        click("选择皮肤文件")
        waitFor("导入失败")
        // The failed import must leave the skin at LIGHT_CAPS.
        assertEquals(Skin.LIGHT_CAPS.id, settings.skinId)
        click("选择皮肤文件")
        waitFor("已导入并应用「青蓝」。")
        assertEquals(Color.parseColor("#204060"), settings.resolvedSkin().background)
        // The project's "nine" layout switches the keyboard to LAYOUT_T9.
        assertEquals(Settings.LAYOUT_T9, settings.layout)
        // The imported skin is listed once, under the id that is now current.
        assertEquals(listOf(settings.skinId to "青蓝"), WorkshopSkins.list(context))
    }
}
