/*
 * Shows each plain settings page the way the app does and taps through it as a user would. Results
 * are checked in Settings and in the per-profile jdime.toml under root, read by toml. Sliders and
 * text fields are reached through semantics actions, not by their text. show rebuilds a page under
 * a new key after each refresh, so every assertion sees the page as reloaded from Settings.
 */
package app.tellerel.ime

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The plain settings pages as a user taps them, each shown the way SettingsAppContent shows it: inside the
 * scrolling column, keyed on the revision that refresh bumps after rewriting the engine configs.
 */
@RunWith(SharedNativeRunner::class)
class SettingsPagesTest {
    @get:Rule val compose = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val settings = Settings(context)
    private val root = File(context.filesDir, "jdime")

    @Before
    fun prepare() {
        // prepare must report no error before each test, since toml reads the configs that refresh
        // writes under root.
        assertNull(BundledDataRoot.prepare(context, settings).error)
    }

    /**
     * Like PageHost.show, but wrapped in MaterialTheme and without an activity-result registry
     * owner.
     */
    private fun show(page: @Composable (refresh: () -> Unit) -> Unit) = compose.setContent {
        var revision by remember { mutableIntStateOf(0) }
        MaterialTheme {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // refresh writes the configs before bumping revision, so the rebuilt page and any
                // toml check both see the new settings.
                key(revision) { page { BundledDataRoot.writeConfigs(root, settings); revision++ } }
            }
        }
    }

    /**
     * tap scrolls first because page rows may sit below the column's visible part; press is for
     * dialog buttons, which are outside the column.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun press(button: String) = compose.onNodeWithText(button).performClick()
    /**
     * SetProgress sets the slider to an absolute value, such as a page size of 5.
     */
    private fun SemanticsNodeInteraction.slideTo(value: Float) =
        performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
    /**
     * profile names a folder under root, here pinyin or shape.
     */
    private fun toml(profile: String) = File(root, "$profile/jdime.toml").readText()

    @Test
    fun homeOpensImeSettingsAndTheListedPages() {
        var enabled = false
        var opened: Page? = null
        // The callbacks only record what the page asks for, so the test sees the enable request
        // and the Feedback navigation without starting anything.
        show { HomePage(onEnableIme = { enabled = true }, onSwitchIme = {}, navigate = { opened = it }) }
        tap("启用输入法")
        tap("按键反馈")
        assertTrue(enabled)
        assertEquals(Page.Feedback, opened)
        // Debug and SkinImport have titles but are not listed on the home page.
        compose.onNodeWithText(Page.Debug.title).assertDoesNotExist()
        compose.onNodeWithText(Page.SkinImport.title).assertDoesNotExist()
    }

    @Test
    fun keyboardT9SwitchesToFullPinyinAndCollapseSetsSelectionKeys() {
        // A double-pinyin table is set first to show that T9 replaces it and that switching back
        // to 26 keys restores it.
        settings.pinyinTable = "caizi-double-xiaohe.jdx"
        show { KeyboardPage(settings, it) }
        tap("九宫格")
        assertEquals(Settings.LAYOUT_T9, settings.layout)
        assertEquals(T9ModePolicy.FULL_PINYIN, settings.pinyinTable)
        tap("26 键")
        assertEquals("caizi-double-xiaohe.jdx", settings.pinyinTable)
        tap("默认收起键盘")
        // Collapsing by default is checked through the selection key it writes into the shape
        // config.
        assertTrue(toml("shape").contains("second_key = \";\""))
    }

    @Test
    fun candidateCountIsPerProfileAndReachesThatConfig() {
        val profile = mutableStateOf<String?>(null)
        show { CandidatePage(settings, profile.value, { profile.value = it }, it) }
        tap("形码")
        compose.onNodeWithText("每页候选数：9 个").assertExists()
        // The only node with SetProgress is the page-size slider; moving it to 5 changes the shape
        // count alone, leaving pinyin at 9.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).slideTo(5f)
        assertEquals(5, settings.shapeCandidateCount)
        assertEquals(9, settings.pinyinCandidateCount)
        assertTrue(toml("shape").contains("page_size = 5"))
        // The chosen profile lives outside the keyed page and survives the refresh.
        compose.onNodeWithText("形码候选").assertExists()
        tap("两处都显示")
        assertEquals(Settings.CODE_IN_BOTH, settings.shapeCodeDisplay)
    }

    @Test
    fun feedbackSoundStyleAndTimingWithItsRange() {
        show { FeedbackPage(settings, it) }
        tap("按键音")
        tap(KeySoundStyle.CLICK.label)
        assertTrue(settings.keySound)
        assertEquals(KeySoundStyle.CLICK.id, settings.keySoundStyle)
        tap("长按延迟")
        // 50 is below the 100–500 range, so the dialog stays open with the range message and its
        // text field can be replaced again.
        compose.onNode(hasSetTextAction()).performTextReplacement("50")
        press("确定")
        compose.onNodeWithText("请输入 100–500 之间的毫秒数").assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("400")
        press("确定")
        assertEquals(400, settings.longPressDelayMs)
        compose.onNodeWithText("400 毫秒").assertExists()
        // The reset brings the long-press delay back from 400 to
        // RepeatTimingPolicy.DEFAULT_LONG_PRESS_MS.
        tap("恢复默认时序")
        assertEquals(RepeatTimingPolicy.DEFAULT_LONG_PRESS_MS, settings.longPressDelayMs)
    }

    @Test
    fun shapeCharacterScopeReachesTheShapeConfig() {
        show { ShapePage(settings, it) }
        tap("通用规范汉字")
        assertEquals(Settings.CHARACTER_SCOPE_GENERAL_STANDARD, settings.characterScope)
        // The scope constant is written as general_standard in the shape config.
        assertTrue(toml("shape").contains("character_scope = \"general_standard\""))
    }

    @Test
    fun supplementalSwitchReachesThePinyinConfig() {
        show { SupplementalPage(settings, it) }
        tap("启用附加词库")
        assertTrue(toml("pinyin").contains("supplemental_lexicons_enabled = true"))
    }

    @Test
    fun aboutShowsTheStatementAndResetsToDefaults() {
        // keySound is set first so the reset has a value to undo; 恢复 in the dialog confirms.
        settings.keySound = true
        show { AboutPage(settings, it) }
        // Matched as a substring, since the version sits inside a longer text.
        compose.onNodeWithText("软件版本：0.2.0", substring = true).assertExists()
        tap("隐私声明")
        press("关闭")
        tap("恢复默认设置")
        press("恢复")
        assertFalse(settings.keySound)
    }
}
