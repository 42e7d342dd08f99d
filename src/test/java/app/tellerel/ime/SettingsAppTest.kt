package app.tellerel.ime

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** MainActivity as the launcher and the keyboard's tiles start it. */
@RunWith(SharedNativeRunner::class)
@OptIn(ExperimentalTestApi::class)
class SettingsAppTest {
    // As pageComposeRule: coroutines resume on the test's main thread, not on the IO thread that finished the self-test.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    private fun launch(page: String) = ActivityScenario.launch<MainActivity>(
        Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_SETTINGS_PAGE, page))

    @Test
    fun pageExtraOpensThePageAndBackLeadsHome() {
        launch(Page.SkinImport.name).use {
            compose.onNodeWithContentDescription("返回").performClick()
            compose.onNodeWithText(Page.Appearance.title).assertExists()
            Espresso.pressBack()
            compose.onNodeWithText("启用输入法").assertExists()
        }
    }

    @Test
    fun debugSelfTestProbesTheEngine() {
        launch(Page.Debug.name).use {
            compose.onNodeWithText("输入自检").performScrollTo().performClick()
            // The report and the self-test run on the IO dispatcher; the main looper is idled until they land.
            repeat(50) {
                if (compose.onAllNodesWithText("quan → 全", substring = true).fetchSemanticsNodes().isNotEmpty()) return
                Thread.sleep(100)
                compose.waitForIdle()
            }
            compose.onNodeWithText("quan → 全", substring = true).assertExists()
        }
    }
}
