/*
 * Exercises the lexicon settings page and LatestLexiconWorker against files served from a
 * temporary folder by FileServer. Before each test, prepare lays out the bundled data and marks
 * the input view hidden, because the worker retries while a keyboard is visible. Sync results are
 * read back through the status text stored by LatestLexicon, the pinyin config the page writes,
 * and WorkManager's state for the unique work.
 */
package app.tellerel.ime

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import stub.server.FileServer

/** The lexicon settings and the LatestLexiconWorker through LexiconPage, against the latest-lexicon server stand-in. */
@RunWith(SharedNativeRunner::class)
class LexiconPageTest {
    @get:Rule
    val compose = createComposeRule()

    @get:Rule
    val folder = TemporaryFolder()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val host = PageHost(compose, context)
    private val settings = host.settings

    @Before
    fun prepare() {
        // Bundled data must be prepared without error before a page reads or writes configs.
        assertNull(BundledDataRoot.prepare(context, settings).error)
        // No keyboard is showing (a keyboard test earlier in this sandbox may have left its input view up).
        ImeRuntimeState.setInputViewVisible(false)
    }

    /** The latest-lexicon files under update.vendor.example, as LatestLexicon downloads them. */
    private fun serveLatestLexicon(): FileServer {
        // The folder root is served, so this path mirrors the host and path the download requests.
        // The manifest's version 3 and the source's two entries give the "v3, 2 条词" status.
        val served = File(folder.root, "update.vendor.example/downloads/jdime/latest-lexicon/v1").apply { mkdirs() }
        File(served, "manifest.json").writeText("""{"version": 3}""")
        File(served, "caizi-latest-source.mb").writeText("zuixin\t最新\nciyuan\t词源\n")
        File(served, "caizi-latest-source.czp").writeText("model")
        return FileServer.start(folder.root)
    }

    @Test
    fun learningOptionAndLatestLexiconUpdateNow() {
        host.show { refresh -> LexiconPage(settings, refresh) }
        host.click("语法引擎")
        assertFalse(settings.grammarEnabled)
        // Turning the grammar option off is written at once to both Settings and the pinyin
        // config.
        assertTrue(host.pinyinConfig().contains("grammar_enabled = false"))

        // use closes the server when the block ends.
        serveLatestLexicon().use {
            host.click("立即更新")
            host.await("已更新到 v3，2 条词", substring = true)
            // The page rewrites the configs on its refresh, after the status shows.
            compose.waitUntil(10_000) { host.pinyinConfig().contains("\"supplemental/caizi-latest-source.jdx\"") }
            // The manifest still says 3, so a second update reports the server's version as
            // already current.
            host.click("立即更新")
            host.await("已是服务器最新版本", substring = true)
        }
    }

    @Test
    fun latestLexiconSwitchSchedulesTheWorker() {
        // A synchronous executor runs enqueued work on the calling thread, so the states can be
        // read right after each click.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val work = WorkManager.getInstance(context)
        fun infos() = work.getWorkInfosForUniqueWork("tellerel-latest-lexicon").get()
        // The switch starts off, so the first click turns it on and enqueues the work.
        settings.latestLexiconEnabled = false
        host.show { refresh -> LexiconPage(settings, refresh) }

        host.click("自动更新最新词源")
        val scheduled = infos().single()
        assertEquals(WorkInfo.State.ENQUEUED, scheduled.state)
        serveLatestLexicon().use {
            val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
            // Marking constraints and the period delay as met makes the periodic work run now; the
            // status is polled until it reports v3.
            driver.setAllConstraintsMet(scheduled.id)
            driver.setPeriodDelayMet(scheduled.id)
            compose.waitUntil(20_000) { LatestLexicon.lastStatus(context).startsWith("已更新到 v3") }
        }
        // Turning the switch off again cancels the unique work.
        host.click("自动更新最新词源")
        assertEquals(WorkInfo.State.CANCELLED, infos().single().state)
    }

    @Test
    fun workerSkipsWhenOffWaitsForTheKeyboardAndRetriesFailures() {
        // Builds the worker directly with a given run-attempt count and runs doWork to completion.
        fun run(attempt: Int = 0): ListenableWorker.Result = runBlocking {
            TestListenableWorkerBuilder<LatestLexiconWorker>(context).setRunAttemptCount(attempt).build().doWork()
        }
        settings.latestLexiconEnabled = false
        // While disabled the worker succeeds without syncing and leaves the status untouched, as
        // the later check shows.
        assertEquals(ListenableWorker.Result.success(), run())
        settings.latestLexiconEnabled = true
        ImeRuntimeState.setInputViewVisible(true)
        // finally hides the input view again even if the assertion fails, so the following steps
        // and tests see no keyboard.
        try {
            assertEquals(ListenableWorker.Result.retry(), run())
        } finally {
            ImeRuntimeState.setInputViewVisible(false)
        }
        assertEquals("尚未手动同步", LatestLexicon.lastStatus(context))
        // No server: the sync fails, is recorded, and is retried three times before the work fails.
        assertEquals(ListenableWorker.Result.retry(), run(attempt = 2))
        assertTrue(LatestLexicon.lastStatus(context).startsWith("同步失败："))
        assertEquals(ListenableWorker.Result.failure(), run(attempt = 3))
    }
}
