/*
 * Tests the keyboard's AI window through ImeHarness against a local AiServer bound to a free port.
 * keyboard() gives the input method window a token and shows it, and enable() turns on the ui
 * preference and makes a profile pointing at the server the default; enable must run before the
 * window is opened. open() long-presses Enter, picks the first prompt and returns the AI window
 * behind the picker. Replies come back off the main thread, so the tests poll with waitFor,
 * sleeping and idling the harness for up to 15 seconds.
 */
package app.tellerel.ime

import android.app.AlertDialog
import android.content.Context
import android.os.Binder
import android.os.IBinder
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stub.server.AiServer

/** The keyboard's AI window (long-press Enter) against the AI service stand-in. */
@RunWith(SharedNativeRunner::class)
class AiKeyboardTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** The keyboard with its window shown (the AI window attaches to its token), the editor holding [text]. */
    private fun keyboard(text: String): ImeHarness = ImeHarness { setText(text) }.also {
        // The system hands the input method window its token; here the (hidden) setter does.
        it.service.window.javaClass.getDeclaredMethod("setToken", IBinder::class.java)
            .apply { isAccessible = true }.invoke(it.service.window, Binder())
        // Showing and then idling runs the pending main-thread work, so the tests start from a
        // laid-out keyboard.
        it.service.window.show()
        it.idle()
    }

    private fun enable(server: AiServer) {
        // commit writes synchronously, so the flag is stored before the keyboard reads it.
        context.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putBoolean("ai_polish_enabled", true).commit()
        // The id returned by saveProfile is made the default, so config resolves to the server's
        // address and port.
        AiPolish.setDefaultProfile(context,
            AiPolish.saveProfile(context, "", "本机", "http://127.0.0.1:${server.port()}/v1", "stub", "k1"))
    }

    /**
     * Depth-first, pre-order list of a view and all its descendants.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    private fun AlertDialog.field(label: String) = views(window!!.decorView).filterIsInstance<EditText>().first { it.contentDescription == label }
    private fun AlertDialog.click(text: String) = views(window!!.decorView).filterIsInstance<Button>().first { it.text.startsWith(text) }.performClick()
    /**
     * Takes the last TextView that is neither a button nor an editor; the tests read it as the
     * window's status line.
     */
    private fun AlertDialog.message() = views(window!!.decorView).filterIsInstance<TextView>().last { it !is Button && it !is EditText }.text.toString()

    /**
     * A 1.5-second hold on the first Enter key found in the keyboard spec.
     */
    private fun holdEnter(ime: ImeHarness) =
        ime.tap(ime.keyboard.spec.rows.flatMap { it.keys }.first { it.action == KeyAction.ENTER }.main, holdMs = 1_500)

    /** Long-press Enter: the prompt picker, then the AI window behind it. */
    private fun open(ime: ImeHarness): AlertDialog {
        holdEnter(ime)
        // The AI window is captured before the picker's first item is clicked; the picker is the
        // latest alert dialog.
        val window = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().first()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        ime.idle()
        return window
    }

    private fun waitFor(ime: ImeHarness, done: () -> Boolean) {
        // On timeout the loop just returns, and the assertion that follows is what fails.
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) { Thread.sleep(10); ime.idle(10) }
    }

    @Test
    fun polishSelectionThroughTheAiWindow() = AiServer(0).use { server ->
        enable(server)
        val ime = keyboard("开头 你好,世界 结尾")
        // Indexes 3 to 8 cover exactly 你好,世界: 开 0, 头 1, space 2, then 你 3 through 界 7, with the
        // trailing space at 8 left out.
        ime.editor.setSelection(3, 8)
        val window = open(ime)
        assertEquals("你好,世界", window.field("AI 待处理文字").text.toString())
        window.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor(ime) { !window.isShowing }
        // Only the selection is replaced: the ASCII comma becomes full-width and a full stop is
        // appended.
        assertEquals("开头 你好，世界。 结尾", ime.text)
        assertEquals("已完成，尚未发送", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun conversationTurnInFullEdit() = AiServer(0).use { server ->
        enable(server)
        val ime = keyboard("今天开会")
        val window = open(ime)
        window.click("进入完整编辑")
        // In full edit the positive button sends the request, and the status line begins with the
        // round number.
        window.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor(ime) { window.message().startsWith("第1轮完成") }
        assertEquals("今天开会。", window.field("AI 润色结果").text.toString())
        // The follow-up request goes in its own field, and the next reply carries a round-2
        // prefix.
        window.field("AI 继续修改要求").setText("改成 明天开会")
        window.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor(ime) { window.message().startsWith("第2轮完成") }
        assertEquals("第2轮：改成 明天开会。", window.field("AI 润色结果").text.toString())
        // Full edit leaves the editor alone until written back.
        assertEquals("今天开会", ime.text)
    }

    @Test
    fun startRefusedWhileTheFeatureIsOff() {
        // enable is not called here, so the preference is still off.
        val ime = keyboard("今天开会")
        holdEnter(ime)
        assertEquals("请先在高级设置中启用 AI 润色", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("今天开会", ime.text)
    }

    @Test
    fun predictionShownAndCommitted() = AiServer(0).use { server ->
        enable(server)
        context.getSharedPreferences("ui", Context.MODE_PRIVATE).edit()
            .putBoolean("ai_predict_enabled", true).putInt(AiPredictPolicy.DWELL_PREF, 50).commit()
        val ime = ImeHarness()
        ime.type("nihao")
        // The engine's candidate count is taken before any AI reply; the AI candidates are
        // appended after it.
        val engine = ime.topBar.candidateCount()
        val first = ime.topBar.candidateAt(1)!!
        waitFor(ime) { ime.topBar.candidateCount() > engine }
        // The service's reply to the first candidate comes after the engine's candidates.
        assertEquals("$first。", ime.topBar.candidateAt(engine + 1))
        // Picking index engine + 1 commits the reply and then empties the candidate list.
        ime.topBar.onCandidate!!(engine + 1)
        assertEquals("$first。", ime.text)
        assertEquals(0, ime.topBar.candidateCount())
        // The status line records that one rewriting was offered.
        assertTrue(AiPredictStatus.line(context)!!.contains("已询问，给出 1 个写法"))
    }
}
