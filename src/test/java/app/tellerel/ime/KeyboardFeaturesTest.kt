/*
 * Runs the real input method service on an EditText through ImeHarness, then sends it touches,
 * hardware key events, hover events and system clipboard changes as the platform and a finger
 * would. Results are read from the field's text, the top bar, the keyboard spec the view shows,
 * Settings and the sync state. Panels such as the clipboard list their items as the spec's
 * moreKeys, which the grid extension reads. Several tests call settle after actions that reopen
 * the engine sessions, so later input reaches the new sessions. The sync test starts a local
 * server and forges another device's upload to show the panel pulling it in.
 */
package app.tellerel.ime

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnectionWrapper
import android.view.inputmethod.InputMethod
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.server.SyncServer

/** Clipboard and phrases and the rest of the keyboard, driven as the system and a finger do. */
@RunWith(SharedNativeRunner::class)
class KeyboardFeaturesTest {

    /**
     * Labels of the items the current panel shows, in display order.
     */
    private val ImeHarness.grid get() = keyboard.spec.moreKeys.map { it.main }

    @Test
    fun clipboardPanelKeepsCopiesPinsAndPhrases() {
        val ime = ImeHarness()
        val system = ime.activity.getSystemService(ClipboardManager::class.java)!!
        system.setPrimaryClip(ClipData.newPlainText("", "第一段"))
        // Keeps the two copies a few milliseconds apart, so they are listed newest first.
        Thread.sleep(5)
        system.setPrimaryClip(ClipData.newPlainText("", "第二段"))
        ime.tool(TopBarView.Tool.CLIPBOARD)
        assertEquals(listOf("第二段", "第一段"), ime.grid)
        ime.tap("第一段")
        assertEquals("第一段", ime.text)
        // Long press offers 存为常用语 / 置顶 / 删除: pin the older copy, save the other as a phrase.
        ime.tap("第一段", holdMs = 600, dx = 0.34f)
        assertEquals(listOf("第一段", "第二段"), ime.grid)
        ime.tap("第二段", holdMs = 600)
        // Clearing keeps only the pinned copy.
        ime.tap("清空")
        assertEquals(listOf("第一段"), ime.grid)
        // The phrase tab shows the copy saved as a phrase by the plain long press.
        ime.tap("常用语")
        assertEquals(listOf("第二段"), ime.grid)
        // After ＋ the phrase list also holds 第一段, the text the field holds at this point.
        ime.tap("＋")
        assertEquals(listOf("第一段", "第二段"), ime.grid)
        // A plain long press on a phrase moves it to the top; the full-width swipe below deletes
        // 第一段.
        ime.tap("第二段", holdMs = 600)
        assertEquals(listOf("第二段", "第一段"), ime.grid)
        ime.tap("第一段", holdMs = 600, dx = 1f)
        assertEquals(listOf("第二段"), ime.grid)
        system.setPrimaryClip(ClipData.newPlainText("", "第三段"))
        // Adds the current system clip as a phrase, at the top.
        ime.tap("从剪贴板添加")
        assertEquals(listOf("第三段", "第二段"), ime.grid)
    }

    @Test
    fun keyboardPushesCopiesAndPullsWhenThePanelOpens() = SyncServer(0, null).use { server ->
        val ime = ImeHarness()
        // The running service is the context, so sync sees the same storage as the keyboard.
        val context = ime.service
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        CloudSync.saveServer(context, CloudServerAddress.parse("http://127.0.0.1", "${server.port()}", ""), null).getOrThrow()
        CloudSync.register(context, "小红", "hong@example.com", "secret1").getOrThrow()
        CloudSync.enable(context, "").getOrThrow()
        ClipboardCloudSync.setSyncClipboard(context, true).getOrThrow()
        // Polls up to 1000 times, idling the main looper and sleeping 20 ms each time (about 20
        // s), then fails.
        fun waitFor(what: () -> Boolean) {
            repeat(1000) { if (what()) return; ime.idle(); Thread.sleep(20) }
            error("timed out")
        }
        // A copy is pushed after the debounce.
        ime.activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "本机复制"))
        // The local copy is pushed once, after the debounce, as generation 1.
        waitFor { ClipboardCloudSync.state(context).clipboardGeneration == 1L }
        // Another device uploads; opening the panel pulls it in.
        val account = CloudSync.state(context).accountId
        // Seals a clipboard bundle at version 2 with one foreign copy, as another device would.
        val sealed = JdimeCore.nativeSyncSealClipboard(account, 2, CloudSync.requireSecret(context, "master", ""),
            """{"history":{"epoch":{"clock":1},"copies":[{"id":"c","text":"别处复制","created_at":5,"updated_at":5}]}}""")
        assertEquals(200, CloudSync.request(context, "PUT", "/sync/bundles/clipboard",
            CloudSync.requireSecret(context, "session", ""), JSONObject(sealed!!), "\"1\"").status)
        ime.tool(TopBarView.Tool.CLIPBOARD)
        waitFor { ime.grid == listOf("别处复制") }
        // Deleting there is pushed again.
        ime.tap("别处复制", holdMs = 600, dx = 1f)
        // The deletion is pushed as generation 3.
        waitFor { ClipboardCloudSync.state(context).clipboardGeneration == 3L }
        // Exactly one item remains, and its label starts with that prefix.
        assertTrue(ime.grid.single().startsWith("复制过的"))
    }

    @Test
    fun t9DigitsSyllableColumnSplitAndClear() {
        val ime = ImeHarness()
        val settings = Settings(ime.service)
        // Switches to nine-key input through the policy and shows the code in the field; restart
        // applies both.
        T9ModePolicy.applyLayoutChange(settings, Settings.LAYOUT_T9)
        settings.codeDisplay = Settings.CODE_IN_EDITOR
        ime.restart()
        // The code being typed shows in the field.
        ime.type("{MNO}{GHI}{GHI}{ABC}{MNO}")
        assertEquals("你好", ime.topBar.candidateAt(1))
        assertEquals("nihao", ime.text)
        // The syllable column offers both readings of 6 4, ni and mi.
        val column = ime.keyboard.spec.sideKeys.map { it.main }
        assertTrue(column.toString(), "ni" in column && "mi" in column)
        // Picking a syllable locks it; 分词 forces a split; ⌫ takes back a digit and its syllable.
        ime.type("{mi}")
        assertTrue(ime.text, ime.text.startsWith("mi"))
        ime.type("{⌫}")
        assertEquals(4, ime.text.length)
        ime.type("{清空}")
        assertEquals("", ime.text)
        // A word picked from the front of the code (by its number) leaves the digits of the rest; ⌫ takes one of those.
        ime.type("{MNO}{GHI}{GHI}{ABC}{MNO}")
        val t = SystemClock.uptimeMillis()
        // A hardware 2 picks a candidate by its number, so the word replaces only the front of the
        // code.
        ime.service.onKeyDown(KeyEvent.KEYCODE_2, KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2, 0))
        ime.type("{⌫}")
        // Backspace leaves the word plus two characters of the rest: three in all.
        assertTrue(ime.text, ime.text.startsWith("你") && ime.text.length == 3)
        ime.type("{清空}")
        // Digits 6 4, the locked syllable ni, then space commit 你.
        ime.type("{MNO}{GHI}{ni} ")
        assertEquals("你", ime.text)
    }

    @Test
    fun modeKeyCyclesShapeModesAndReverseLookupTypesOneWord() {
        val ime = ImeHarness()
        val settings = Settings(ime.service)
        // In full pinyin the language key's bubble offers the favourite schemes: the shape table is picked there.
        settings.setSchemeFavorite("shape", SchemeCatalog.list(File(ime.service.filesDir, "jdime"), "shape").single().file, true)
        // Holding the language key and sliding half the keyboard width picks the shape table in
        // the bubble.
        ime.tap("中/英", holdMs = 600, dx = 0.5f)
        ime.settle()
        // 正常 → 整句 → 单字, then the bubble picks 正常 below the selected 单字.
        ime.type("{正常}")
        ime.settle()
        assertTrue(settings.shapeSmartSentence)
        ime.type("{整句}")
        ime.settle()
        assertEquals(Settings.SHAPE_ORDER_SINGLE_FIRST, settings.shapeCandidateOrder)
        // Holding 单字 and sliding one key height down picks 正常, which sits below it.
        ime.tap("单字", holdMs = 600, dy = 1f)
        ime.settle()
        assertEquals(false, settings.shapeSmartSentence)
        assertEquals(Settings.SHAPE_ORDER_FIXED, settings.shapeCandidateOrder)
        // Swipe up: 反查 for one word, typed in pinyin, its shape code beside it.
        ime.tap("正常", dy = -1f)
        assertTrue(ime.topBar.reverseLookup)
        ime.type("ni")
        // The bar reports each candidate's shape codes joined with '/'; "wq" must be among those
        // of the first candidate.
        assertTrue("wq" in ime.topBar.reverseLookupCodeOf!!(ime.topBar.candidateAt(1)!!).split('/'))
        // With "n" the words outrun the bar, which offers ▾: expanded, the page is a list with each
        // word's codes, and a row commits its word.
        ime.type("{⌫}")
        // Touches the ▾ cell at the bar's right end, 22% of the bar height in from the edge.
        ime.bar(ime.topBar.width - ime.topBar.height * 0.22f)
        assertEquals("candidate-grid-reverse", ime.keyboard.spec.id)
        // The expanded list gives each word its codes, so 你 carries "wq" here too.
        assertTrue("wq" in ime.keyboard.spec.moreKeys.single { it.main == "你" }.code.split('/'))
        ime.type("{你}")
        assertEquals("你", ime.text)
        assertEquals(false, ime.topBar.reverseLookup)
    }

    @Test
    fun physicalKeysTypeSelectToggleAndPage() {
        // Sets the hardware-keyboard qualifier before the harness is built, so the service starts
        // with it.
        RuntimeEnvironment.setQualifiers("+qwerty")
        val ime = ImeHarness()
        PhysicalPagingPreferences(ime.service).save(PagingConfig(enabled = true))
        // Builds a key event with the given meta state and sends it to onKeyDown or onKeyUp.
        fun send(action: Int, code: Int, meta: Int) = SystemClock.uptimeMillis().let { t ->
            val e = KeyEvent(t, t, action, code, 0, meta)
            if (action == KeyEvent.ACTION_DOWN) ime.service.onKeyDown(code, e) else ime.service.onKeyUp(code, e)
        }
        fun press(vararg codes: Int, meta: Int = 0) = codes.forEach {
            // Idles and draws after each key so the top bar's numbering and candidates match what
            // was typed.
            send(KeyEvent.ACTION_DOWN, it, meta); send(KeyEvent.ACTION_UP, it, meta); ime.idle(); ime.draw()
        }
        press(KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_I)
        // Maps the label 2 to the candidate it marks, so the expected word does not depend on how
        // the bar numbers them.
        val second = ime.topBar.candidateAt(ime.topBar.physicalCandidateNumber(2)!!)
        press(KeyEvent.KEYCODE_2)
        assertEquals(second, ime.text)
        // A lone Shift toggles 中/英, and so does Ctrl+Space.
        press(KeyEvent.KEYCODE_SHIFT_LEFT)
        press(KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I)
        // After the lone Shift the letters go in as English text.
        assertEquals(second + "hi", ime.text)
        // Ctrl+Space returns to Chinese, so the S that follows starts a code.
        press(KeyEvent.KEYCODE_SPACE, meta = KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON)
        // Sym+P pages the candidates; Sym alone opens the symbols.
        press(KeyEvent.KEYCODE_S)
        fun shown() = ime.topBar.physicalCandidateNumber(1)?.let(ime.topBar::candidateAt)
        val first = shown()
        // Sym stays down while P is pressed with META_SYM_ON, then is released.
        send(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SYM, 0)
        press(KeyEvent.KEYCODE_P, meta = KeyEvent.META_SYM_ON)
        send(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SYM, 0)
        assertTrue(shown() != first)
        // A Sym press and release with no other key opens the symbols panel.
        press(KeyEvent.KEYCODE_SYM)
        assertTrue(ime.keyboard.spec.id, ime.keyboard.spec.id.startsWith("symbols"))
    }

    @Test
    fun touchExplorationLiftsToTypeAndAnnouncesTheCandidate() {
        val ime = ImeHarness()
        // Turns on accessibility and touch exploration in the shadow manager, so the keyboard
        // takes hover events as exploring.
        shadowOf(ime.service.getSystemService(AccessibilityManager::class.java)).apply {
            setEnabled(true)
            setTouchExplorationEnabled(true)
        }
        // Exploring onto a key and lifting there types it.
        for (letter in "ni") {
            val r = ime.key(letter.toString()).bounds
            // Enter, move and exit at the key's centre, from a touchscreen source, act as
            // exploring onto the key and lifting there.
            for (action in listOf(MotionEvent.ACTION_HOVER_ENTER, MotionEvent.ACTION_HOVER_MOVE, MotionEvent.ACTION_HOVER_EXIT)) {
                val t = SystemClock.uptimeMillis()
                ime.keyboard.dispatchGenericMotionEvent(MotionEvent.obtain(t, t, action, r.centerX(), r.centerY(), 0)
                    .apply { source = InputDevice.SOURCE_TOUCHSCREEN })
            }
            ime.idle()
        }
        assertEquals("你", ime.topBar.candidateAt(1))
        // Waits out the announcement delay; exactly one announcement must have been sent, naming
        // the first candidate.
        ime.idle(CandidateAnnouncementPolicy.SETTLE_MS)
        val spoken = shadowOf(ime.service.getSystemService(AccessibilityManager::class.java)).sentAccessibilityEvents
            .filter { it.eventType == AccessibilityEvent.TYPE_ANNOUNCEMENT }.map { it.text.joinToString() }
        assertEquals(listOf("首选，你"), spoken)
    }

    @Test
    fun shapeWordsSendTheirEvidenceToTheAppsOwnWordField() {
        val ime = ImeHarness()
        // The scheme tool switches to the shape scheme.
        ime.tool(TopBarView.Tool.SCHEME)
        ime.settle()
        // The app's word field advertises the shape table; the system names the editor's package.
        val root = File(ime.service.filesDir, "jdime")
        val table = SchemeCatalog.resolve(root, "shape", Settings(ime.service).shapeTable)
        // The target names the shape data directory, the table in use and the nonce "n1" the
        // command must echo back.
        val target = ShapeWordInputProtocol.Target("$root/shape", table, "n1")
        // The field's package name is the service's own, as in the app's own word field.
        val info = EditorInfo().apply { packageName = ime.service.packageName }
        val sent = mutableListOf<Bundle>()
        // Records every private command with the protocol's action and reports it handled.
        val connection = object : InputConnectionWrapper(ime.editor.onCreateInputConnection(info), false) {
            override fun performPrivateCommand(action: String?, data: Bundle?): Boolean {
                if (action == ShapeWordInputProtocol.ACTION) sent += data!!
                return true
            }
        }
        ShapeWordInputProtocol.advertise(info, target)
        (ime.service.onCreateInputMethodInterface() as InputMethod).startInput(connection, info)
        ime.service.onStartInputView(info, false)
        ime.settle()
        // w, q, then space commit 你 from the shape table.
        ime.type("wq ")
        assertEquals("你", ime.text)
        // Exactly one command must be sent for the committed word.
        val command = sent.single()
        assertEquals("n1", command.getString(ShapeWordInputProtocol.NONCE))
        assertEquals("你", ShapeInputEvidenceJson.parse(command.getString(ShapeWordInputProtocol.EVIDENCE))?.word)
    }

    @Test
    fun functionKeysToggleTheSchemeAndPickFromTheQuickMenus() {
        val ime = ImeHarness()
        val settings = Settings(ime.service)
        // Sends a key down and up; settle waits for the sessions to reopen unless turned off.
        fun press(code: Int, settle: Boolean = true) = SystemClock.uptimeMillis().let { t ->
            ime.service.onKeyDown(code, KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
            ime.service.onKeyUp(code, KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0))
            if (settle) ime.settle()
        }
        press(KeyEvent.KEYCODE_F10)
        // F10 switches the scheme, and the bar shows the shape label.
        assertEquals("形", ime.topBar.schemeLabel)
        // F11, then 2: 直接辅助码; letters typed while the sessions reopen go into the new ones.
        press(KeyEvent.KEYCODE_F11)
        // F11 opens the quick menu, 2 picks direct auxiliary codes, and w q are typed without
        // waiting for the sessions to reopen.
        listOf(KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_Q).forEach { press(it, settle = false) }
        ime.settle()
        assertEquals("你", ime.topBar.candidateAt(1))
        assertTrue(settings.pinyinAuxiliaryEnabled)
        assertEquals(PhysicalSchemeQuickMenu.AUX_DIRECT, settings.pinyinAuxiliaryMode)
        // F12 lists the installed shape tables; Enter picks the focused one, the one in use.
        val installed = SchemeCatalog.list(File(ime.service.filesDir, "jdime"), "shape").single().file
        // Cleared so that only F12 and Enter can set it back to the installed table.
        settings.shapeTable = ""
        press(KeyEvent.KEYCODE_F12)
        press(KeyEvent.KEYCODE_ENTER)
        assertEquals(installed, settings.shapeTable)
    }
}
