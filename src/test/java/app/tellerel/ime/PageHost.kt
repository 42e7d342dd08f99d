package app.tellerel.ime

import android.app.Activity
import android.content.Context
import android.content.Intent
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.core.app.ActivityOptionsCompat
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher

/**
 * For pages that toast after IO work: a compose rule whose coroutines resume on the test's main thread, as the app's
 * do on the UI thread (the default rule resumes them unconfined, on the IO thread that finished, where Toast refuses
 * to run).
 */
@OptIn(ExperimentalTestApi::class)
fun pageComposeRule() = createComposeRule(StandardTestDispatcher())

/**
 * Shows a settings page as SettingsAppContent does (scrolling column, keyed by a revision that refresh() bumps
 * after writing the engine configs, as SettingsApp's refresh does) and answers its file pickers with [picked].
 */
class PageHost(private val compose: ComposeContentTestRule, private val context: Context) {
    val settings = Settings(context)
    val root = File(context.filesDir, "jdime")

    /** The document the next OpenDocument / CreateDocument launch returns. */
    var picked: Uri? = null

    private val owner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(
                requestCode: Int,
                contract: ActivityResultContract<I, O>,
                input: I,
                options: ActivityOptionsCompat?,
            ) {
                dispatchResult(requestCode, Activity.RESULT_OK, Intent().setData(picked))
            }
        }
    }

    fun show(page: @Composable (refresh: () -> Unit) -> Unit) {
        compose.setContent {
            var revision by remember { mutableIntStateOf(0) }
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    key(revision) {
                        page {
                            BundledDataRoot.writeConfigs(root, settings)
                            revision++
                        }
                    }
                }
            }
        }
    }

    fun click(text: String, substring: Boolean = false) {
        val node = compose.onNodeWithText(text, substring)
        // Page rows sit in the scrolling column; dialog buttons have nothing to scroll.
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    /** Waits (for background work and network) until a node with this text shows; prints the screens if none does. */
    fun await(text: String, substring: Boolean = false) {
        runCatching {
            compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
        }.onFailure { error ->
            val roots = compose.onAllNodes(isRoot())
            repeat(roots.fetchSemanticsNodes().size) { println(roots[it].printToString()) }
            throw error
        }
    }

    fun pinyinConfig() = File(root, "pinyin/jdime.toml").readText()
    fun shapeConfig() = File(root, "shape/jdime.toml").readText()

    fun file(name: String, text: String): Uri =
        Uri.fromFile(File(context.cacheDir, name).apply { writeText(text) })
}
