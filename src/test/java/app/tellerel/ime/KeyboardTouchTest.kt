/*
 * Drives the input method end to end through ImeHarness: key taps by label, top-bar tool taps,
 * candidate-bar taps at x offsets, and raw touches with holds and vertical swipes. After each step
 * the test checks the EditText's text, selection or the shown keyboard. In type strings, plain
 * characters tap the key with that label, and {label} taps a key whose label is longer. Each test
 * builds its own harness, but Settings written through the service persist, and the skin loop
 * restarts the harness after each write before typing.
 */
package app.tellerel.ime

import android.text.InputType
import android.view.inputmethod.EditorInfo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The input method started on an EditText, typed on with a finger. */
@RunWith(SharedNativeRunner::class)
class KeyboardTouchTest {

    @Test
    fun typesPinyinAndShapeCodesOnEveryLabelSet() {
        val actions = mutableListOf<Int>()
        // Plain text with a SEND action; the listener records each action id and returns true to
        // consume it.
        val ime = ImeHarness {
            inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_SEND
            setOnEditorActionListener { _, id, _ -> actions += id; true }
        }
        // "nihao" only composes; the space then commits the first candidate.
        ime.type("nihao")
        assertEquals("你好", ime.topBar.candidateAt(1))
        ime.type(" ")
        assertEquals("你好", ime.text)
        ime.type("{⌫}")
        assertEquals("你", ime.text)
        // The Enter key carries the SEND label from the editor's options, and exactly one SEND
        // action reaches the listener.
        ime.type("{发送}")
        assertEquals(listOf(EditorInfo.IME_ACTION_SEND), actions)
        // Shift once capitalises one letter; two quick taps lock it.
        ime.type("{ab}q")
        assertEquals("你Q", ime.text)
        assertFalse(ime.keyboard.shiftUppercase)
        ime.type("{ab}{ab}qw{ab}")
        assertEquals("你QQW", ime.text)
        // English mode types "hi" raw, then the same tool returns to Chinese.
        ime.type("{中/英}hi{中/英}")
        assertTrue(ime.text, ime.text.endsWith("hi"))
        ime.tool(TopBarView.Tool.SCHEME)
        assertEquals("形", ime.topBar.schemeLabel)
        val before = ime.text
        // Under the shape scheme, the code "wq" plus a space commits 你; the second SCHEME tap
        // switches back.
        ime.type("wq ")
        assertEquals(before + "你", ime.text)
        ime.tool(TopBarView.Tool.SCHEME)
        for (skin in Skin.ALL) {
            Settings(ime.service).skinId = skin.id
            ime.restart()
            val typed = ime.text
            ime.type("ni ")
            // The skin id is the assertion message, so a failure names the skin.
            assertEquals(skin.id, typed + "你", ime.text)
        }
    }

    @Test
    fun candidateBarTapsPagesExpandsAndLongPressMenu() {
        val ime = ImeHarness()
        ime.type("ni")
        val picked = ime.topBar.candidateAt(1)!!
        // An x offset of 20% of the bar height lands on the first candidate, and the tap commits
        // it.
        ime.bar(ime.topBar.height * 0.2f)
        assertEquals(picked, ime.text)
        // Expand the page into the grid, turn to the next page there and pick from it.
        ime.type("s")
        val first = ime.topBar.candidateAt(1)
        // A point near the right edge opens the candidate grid in place of the keyboard.
        ime.bar(ime.topBar.width - ime.topBar.height * 0.22f)
        assertEquals("candidate-grid", ime.keyboard.spec.id)
        ime.type("{下一页}")
        val second = ime.topBar.candidateAt(1)!!
        assertNotEquals(first, second)
        // Braces make the candidate text a key label, so the grid's cell is tapped.
        ime.type("{$second}")
        assertEquals(picked + second, ime.text)
        // Long press: move the first candidate to position 3, then delete the new first one.
        ime.type("ni")
        val top = ime.topBar.candidateAt(1)
        // A 600 ms hold opens the candidate menu; "{3}" moves the held candidate to position 3.
        ime.bar(ime.topBar.height * 0.2f, holdMs = 600)
        assertEquals("candidate-menu", ime.keyboard.spec.id)
        ime.type("{3}")
        assertEquals(top, ime.topBar.candidateAt(3))
        val next = ime.topBar.candidateAt(1)
        ime.bar(ime.topBar.height * 0.2f, holdMs = 600)
        // Deleting needs a second confirming key; the editor text is left unchanged.
        ime.type("{删除该词}{确认删除}")
        assertNotEquals(next, ime.topBar.candidateAt(1))
        assertEquals(picked + second, ime.text)
    }

    @Test
    fun topBarToolsSwitchSchemeLanguageAndOpenPanels() {
        val ime = ImeHarness()
        ime.tool(TopBarView.Tool.SCHEME)
        assertEquals("形", ime.topBar.schemeLabel)
        ime.tool(TopBarView.Tool.SCHEME)
        assertEquals("拼", ime.topBar.schemeLabel)
        ime.tool(TopBarView.Tool.ENGLISH)
        ime.type("ok")
        assertEquals("ok", ime.text)
        ime.tool(TopBarView.Tool.ENGLISH)
        // Each tool opens a panel holding the given key; tapping the tool again must bring back
        // the letter layout with its "q" key.
        for ((tool, key) in listOf(TopBarView.Tool.CURSOR to "全选", TopBarView.Tool.EMOJI to "😀", TopBarView.Tool.MORE to "方案")) {
            ime.tool(tool)
            ime.key(key)
            ime.tool(tool)
            ime.key("q")
        }
    }

    @Test
    fun panelsTypeNumbersSymbolsEmojiAndEditTheField() {
        val ime = ImeHarness()
        // Numbers panel, a digit, back to letters, symbols, the math page, ×, then back.
        ime.type("{123}1{ABC}{符}{数学}×{返}")
        assertEquals("1×", ime.text)
        ime.tool(TopBarView.Tool.EMOJI)
        // The "‹" key deletes nothing here: both emoji remain. Reopening the panel starts on page
        // emoji-emoji-0.
        ime.type("😀{‹}")
        ime.tool(TopBarView.Tool.EMOJI)
        assertEquals("emoji-emoji-0", ime.keyboard.spec.id)
        ime.type("😀{颜}{(≧∇≦)}{‹}")
        assertEquals("1×😀😀(≧∇≦)", ime.text)
        // The caret at 2 is restored by undo together with the cleared text.
        ime.editor.setSelection(2)
        ime.tool(TopBarView.Tool.CURSOR)
        ime.type("{清空}")
        assertEquals("", ime.text)
        ime.tool(TopBarView.Tool.UNDO)
        assertEquals("1×😀😀(≧∇≦)", ime.text)
        assertEquals(2, ime.editor.selectionStart)
        // Cut empties the field, and paste brings the same text back.
        ime.type("{全选}{剪切}")
        assertEquals("", ime.text)
        ime.type("{粘贴}")
        assertEquals("1×😀😀(≧∇≦)", ime.text)
    }

    @Test
    fun shortcutPagesApplySettingsAndOpenSettingsPages() {
        val ime = ImeHarness()
        val settings = Settings(ime.service)
        ime.tool(TopBarView.Tool.MORE)
        // The skin choice is written to Settings and applied to the live keyboard; after this menu
        // path the code "ni" shows in the editor's text before it is committed.
        ime.type("{皮肤}{深色扁平}{返回}{编码显示}{输入区}{返回}{收起菜单}ni")
        assertEquals(Skin.DARK_FLAT.id, settings.skinId)
        assertEquals(Skin.DARK_FLAT.background, ime.keyboard.skin.background)
        assertEquals("ni", ime.text)
        ime.type(" ")
        ime.tool(TopBarView.Tool.MORE)
        ime.type("{键盘尺寸}{键盘高}{返回}{检字范围}{GB18030}")
        assertEquals(0.64f, settings.keyboardHeight, 0.001f)
        // settle waits for the background config write before the TOML file is read.
        ime.settle()
        assertTrue(File(ime.service.filesDir, "jdime/shape/jdime.toml").readText().contains("character_scope = \"gb18030\""))
        ime.type("{返回}{方案}{形码测试小表}")
        ime.settle()
        assertEquals("形", ime.topBar.schemeLabel)
        ime.tool(TopBarView.Tool.SCHEME)
        ime.type("{返回}{拼音9键}")
        ime.settle()
        ime.type("{收起菜单}")
        ime.key("ABC")
        ime.tool(TopBarView.Tool.MORE)
        ime.type("{形码设置}")
        // The shape settings entry starts MainActivity, naming Page.Shape in the SETTINGS_PAGE
        // extra.
        val started = shadowOf(ime.service).nextStartedActivity
        assertEquals("app.tellerel.ime.MainActivity", started.component?.className)
        assertEquals(Page.Shape.name, started.getStringExtra("app.tellerel.ime.SETTINGS_PAGE"))
    }

    @Test
    fun gesturesLongPressSwipesBackspaceClearAndRepeat() {
        val ime = ImeHarness()
        Settings(ime.service).subSwipeDown = true
        // A 400 ms hold on q gives "1", an upward swipe on w gives "2", and a downward swipe on e
        // gives "E" once subSwipeDown is on.
        ime.tap("q", holdMs = 400)
        ime.tap("w", dy = -1f)
        ime.tap("e", dy = 1f)
        assertEquals("12E", ime.text)
        ime.editor.setText("abcdefgh")
        ime.editor.setSelection(8)
        // Held: it repeats after 300 ms; one press alone would leave seven letters.
        ime.tap("⌫", holdMs = 400)
        assertTrue(ime.text, ime.text.length < 7 && "abcdefgh".startsWith(ime.text))
        // An upward swipe on backspace clears the remaining text.
        ime.tap("⌫", dy = -1f)
        assertEquals("", ime.text)
    }

    @Test
    fun pairedSymbolsKeepTheCaretInsideAndBackspaceSwipeClearsTheCodeFirst() {
        val ime = ImeHarness()
        // An upward swipe on z inserts a full-width pair, with the caret between the two marks.
        ime.tap("z", dy = -1f)
        assertEquals("（）", ime.text)
        assertEquals(1, ime.editor.selectionStart)
        ime.type("ni")
        // With a code pending, the swipe clears only the code: the text stays and no candidate
        // remains.
        ime.tap("⌫", dy = -1f)
        assertEquals("（）", ime.text)
        assertNull(ime.topBar.candidateAt(1))
        // Enter breaks the line at the caret, inside the pair.
        ime.type("{换行}")
        assertEquals("（\n）", ime.text)
    }

    @Test
    fun tileGridScrollsUnderTheFingerAndForAccessibility() {
        val ime = ImeHarness()
        ime.tool(TopBarView.Tool.EMOJI)
        val cell = ime.key("😀").bounds
        // The touch starts two cells below the emoji and drags up two cell heights: the grid
        // scrolls, types nothing, and the emoji leaves the accessible keys.
        ime.touch(ime.keyboard, cell.centerX(), cell.centerY() + cell.height() * 2, dy = -cell.height() * 2)
        assertTrue(ime.keyboard.accessibleKeys().none { it.label == "😀" })
        assertEquals("", ime.text)
        // Scrolling back returns true and makes the emoji reachable; a further call returns false
        // because nothing is left to scroll.
        assertTrue(ime.keyboard.scrollAccessibleKeys(false))
        ime.key("😀")
        assertFalse(ime.keyboard.scrollAccessibleKeys(false))
    }
}
