/*
 * Checks the keyboard rules as plain function calls, without a running service: the letter and
 * number layouts, the Enter key's label and editor action, the shape-scheme key remaps and the
 * session reload decisions. Each test passes literal inputs to one object and compares the
 * returned value, so the tests share no state and can run in any order.
 */
package app.tellerel.ime

import android.view.inputmethod.EditorInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class KeyboardRulesTest {
    /**
     * Label set for the LIGHT_CAPS skin, shared by the two layout tests; both only read it.
     */
    private val labels = KeyboardSpecs.labelsFor(Skin.LIGHT_CAPS.id)

    @Test
    fun qwertyHasEveryLetterAsACharacterKey() {
        // Flattens every row, keeps only CHAR keys and lowercases their main labels; the set must
        // equal a..z exactly, so a missing letter or an extra CHAR key fails, while a repeated
        // letter collapses unnoticed.
        val letters = KeyboardSpecs.qwerty(labels).rows.flatMap { it.keys }
            .filter { it.action == KeyAction.CHAR }.map { it.main.lowercase() }.toSet()
        assertEquals(('a'..'z').map(Char::toString).toSet(), letters)
    }

    @Test
    fun numbersRowsLineUp() {
        // A row's width is its leading plus trailing weight plus all key weights, summed as Double
        // to limit rounding; every row must match the first within 0.001.
        val widths = KeyboardSpecs.numbers(labels).rows.map { row ->
            row.leadingWeight + row.trailingWeight + row.keys.sumOf { it.weight.toDouble() }.toFloat()
        }
        widths.forEach { assertEquals(widths.first(), it, 0.001f) }
    }

    @Test
    fun enterFollowsTheEditorButMultiLineAlwaysBreaksTheLine() {
        // With a search action on plain text, the label and action id pass through; the multi-line
        // flag overrides SEND with a line-break label and a null action; action 0 gives the
        // generic label and null.
        assertEquals(EnterKeyPolicy.Decision("搜索", EditorInfo.IME_ACTION_SEARCH),
            EnterKeyPolicy.decide(EditorInfo.IME_ACTION_SEARCH, EditorInfo.TYPE_CLASS_TEXT))
        assertEquals(EnterKeyPolicy.Decision("换行", null), EnterKeyPolicy.decide(EditorInfo.IME_ACTION_SEND,
            EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE))
        assertEquals(EnterKeyPolicy.Decision("回车", null), EnterKeyPolicy.decide(0, EditorInfo.TYPE_CLASS_TEXT))
    }

    @Test
    fun shapePoliciesRemapOnlyWhileActive() {
        val language = Key("中", action = KeyAction.LANGUAGE, subAction = KeyAction.REVERSE_LOOKUP)
        // While active with extremeGray, main, payload and sub action all become ";" as an ASCII
        // character; without extremeGray the main becomes "/"; while inactive the very same
        // instance comes back, as assertSame checks.
        val gray = ShapeThirtyKeyPolicy.effectiveKey(language, active = true, extremeGray = true)
        assertEquals(listOf(";", KeyAction.CHAR_ASCII, ";", KeyAction.CHAR_ASCII),
            listOf(gray.main, gray.action, gray.payload, gray.subAction))
        assertEquals("/", ShapeThirtyKeyPolicy.effectiveKey(language, active = true, extremeGray = false).main)
        assertSame(language, ShapeThirtyKeyPolicy.effectiveKey(language, active = false, extremeGray = true))

        val comma = Key(",", action = KeyAction.CHAR_ASCII, payload = ",")
        // While active, the comma key becomes a pick of candidate 3.
        val pick = ShapeSecondThirdSelectionPolicy.effectiveKey(comma, active = true)
        assertEquals(listOf("3", KeyAction.CAND_PICK, "3"), listOf(pick.main, pick.action, pick.payload))
        assertSame(comma, ShapeSecondThirdSelectionPolicy.effectiveKey(comma, active = false))
        assertEquals("*", ShapeFreeWildcardPolicy.effectiveKey(Key("符", action = KeyAction.SYMBOLS), true).payload)
    }

    @Test
    fun reloadInstallsOnlyCurrentSessionsAndFallsBackToTheSchemeThatOpened() {
        // With the first argument false nothing is done; with all four true only the first two
        // flags are set; with wantPinyin and the second argument false, the result also retires
        // idle sessions. availableMode answers false here because pinyin is unavailable.
        assertEquals(SessionReloadPolicy.Decision(false, false, false), SessionReloadPolicy.decide(false, true, true, false))
        assertEquals(SessionReloadPolicy.Decision(true, true, false), SessionReloadPolicy.decide(true, true, true, true))
        assertEquals(SessionReloadPolicy.Decision(false, true, true, retireIdle = true),
            SessionReloadPolicy.decide(true, false, true, false, wantPinyin = true))
        assertEquals(false, SessionReloadPolicy.availableMode(true, shapeAvailable = true, pinyinAvailable = false))
    }
}
