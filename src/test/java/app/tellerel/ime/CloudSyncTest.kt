/*
 * Runs account and sync flows against a fresh local SyncServer per test, with WorkManager on a
 * SynchronousExecutor so queued work runs on the calling thread. start also deploys the bundled
 * data, which lexicon sync and config writing need. The first test goes through AccountPage: it
 * sets the server, registers, logs out and back in, enables and runs sync, turns on automatic
 * sync, fires its periodic work through the test driver and logs out. The second calls CloudSync
 * and ClipboardCloudSync directly. It acts as a second device by sealing bundles with the
 * account's master secret and sending raw PUTs, including one the server hook runs mid-upload to
 * force a merge.
 */
package app.tellerel.ime

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import stub.server.SyncServer

/** Account, lexicon sync and phrases/clipboard sync against the sync server stand-in. */
@RunWith(SharedNativeRunner::class)
class CloudSyncTest {
    @get:Rule
    val compose = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: SyncServer

    @Before
    fun start() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        assertNull(BundledDataRoot.prepare(context, Settings(context)).error)
        // A new server for each test, closed in stop.
        server = SyncServer(0, null)
        // No keyboard is showing (a keyboard test earlier in this sandbox may have left its input view up).
        ImeRuntimeState.setInputViewVisible(false)
    }

    @After
    fun stop() = server.close()

    /**
     * Polls for up to 15 s for any node containing the text.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits until the page is idle again (busy clears after the state refresh), then clicks. */
    private fun click(text: String) {
        // Waits for a node with exactly this text that is also enabled, so clicks never land while
        // an earlier action is still running.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    /**
     * single() also asserts that exactly one work item exists under the unique name.
     */
    private fun automaticWork() =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork("cloud_sync_automatic").get().single()

    @Test
    fun accountPageServerLoginEnableSyncAutomaticLogout() {
        compose.setContent { Column(Modifier.verticalScroll(rememberScrollState())) { AccountPage() } }
        click("编辑服务器地址")
        click("新建服务器")
        compose.onNodeWithText("服务器 IP 或域名").performTextInput("http://127.0.0.1")
        compose.onNodeWithText("端口").performTextInput("${server.port()}")
        click("保存")
        compose.onNodeWithText("切换").performClick()
        waitFor("服务器已保存")
        // The saved address joins host and port and appends /api/v1.
        assertEquals("http://127.0.0.1:${server.port()}/api/v1", CloudSync.server(context).api)

        click("创建账户")
        compose.onNodeWithText("用户名").performTextInput("小明")
        compose.onNodeWithText("邮箱").performTextInput("ming@example.com")
        compose.onNodeWithText("密码").performTextInput("secret1")
        click("注册")
        waitFor("注册成功")
        click("退出登录")
        waitFor("已退出登录")
        click("返回登录")
        compose.onNodeWithText("邮箱或用户名").performTextInput("ming@example.com")
        // Replacement, not input, so any text still in the field is overwritten.
        compose.onNodeWithText("密码").performTextReplacement("secret1")
        click("登录")
        waitFor("登录成功")

        click("启用云同步")
        waitFor("恢复码 · 只显示这一次")
        click("我已保存(收起)")
        click("立即同步")
        // The first manual sync reports cloud version 1; the second must find nothing new on
        // either side.
        waitFor("云端版本：1")
        click("立即同步")
        waitFor("云端和本机都没有新变化")

        // Waits until all three toggles are enabled before clicking the first.
        compose.waitUntil(15_000) { compose.onAllNodes(isToggleable() and isEnabled()).fetchSemanticsNodes().size == 3 }
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick() // 自动同步
        waitFor("已开启自动同步")
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // The test driver marks the periodic work's constraints and period delay as met, so it
        // runs now instead of on a schedule.
        driver.setAllConstraintsMet(automaticWork().id)
        driver.setPeriodDelayMet(automaticWork().id)
        // Polls until the background run records its success time.
        compose.waitUntil(15_000) { CloudSync.state(context).lastAutomaticSuccess != null }
        assertTrue(CloudSync.state(context).lastMessage, CloudSync.state(context).lastMessage.startsWith("后台同步成功：同步完成"))

        click("退出登录")
        waitFor("已退出登录")
        waitFor("邮箱或用户名")
        // Logging out must cancel the automatic work.
        assertEquals(WorkInfo.State.CANCELLED, automaticWork().state)
    }

    @Test
    fun secondDeviceUnlocksAndPhrasesClipboardMergeThroughConflicts() {
        val api = CloudServerAddress.parse("http://127.0.0.1", "${server.port()}", "")
        assertTrue(CloudSync.saveServer(context, api, null).getOrThrow())
        CloudSync.register(context, "小红", "hong@example.com", "secret1").getOrThrow()
        // With no vault yet, enabling with an empty code creates one and returns its recovery
        // code.
        val code = CloudSync.enable(context, "").getOrThrow().recoveryCode!!
        // Another device of the same account: the vault exists, so it needs the recovery code.
        CloudSync.logout(context).getOrThrow()
        CloudSync.login(context, "小红", "secret1").getOrThrow()
        // After a fresh login the vault already exists: enabling without the code fails, and with
        // it succeeds without creating a new vault.
        assertTrue(CloudSync.enable(context, "").isFailure)
        assertFalse(CloudSync.enable(context, code).getOrThrow().created)

        val history = ClipboardHistory(context)
        history.addPhrase("甲")
        history.add("复制一")
        ClipboardCloudSync.setSyncPhrases(context, true).getOrThrow()
        ClipboardCloudSync.setSyncClipboard(context, true).getOrThrow()
        val first = ClipboardCloudSync.syncAll(context).getOrThrow()
        // The first syncAll uploads both phrases and clipboard.
        assertTrue(first.phrasesUploaded && first.clipboardUploaded)

        // The other device clears its clipboard and copies anew, then writes phrases just before
        // this device's upload (409), so this device fetches, merges and uploads again.
        val token = CloudSync.requireSecret(context, "session", "")
        val master = CloudSync.requireSecret(context, "master", "")
        val account = CloudSync.state(context).accountId
        // PUTs the sealed bundle JSON for namespace ns and returns only the HTTP status.
        fun put(ns: String, sealed: String?) =
            CloudSync.request(context, "PUT", "/sync/bundles/$ns", token, JSONObject(sealed!!), "\"1\"").status
        // Another device's clipboard at version 2 holding a single copy; the server must accept it
        // with 200.
        assertEquals(200, put("clipboard", JdimeCore.nativeSyncSealClipboard(account, 2, master,
            """{"history":{"epoch":{"clock":1},"copies":[{"id":"c","text":"复制二","created_at":5,"updated_at":5}]}}""")))
        // The hook runs just before the server handles this device's next bundle PUT.
        server.beforeBundlePut.set(Runnable {
            put("phrases", JdimeCore.nativeSyncSealPhrases(account, 2, master,
                """{"phrases":{"entries":[{"id":"p","text":"丙","updated_at":1}]}}"""))
        })
        history.addPhrase("乙")
        val second = ClipboardCloudSync.syncAll(context).getOrThrow()
        assertTrue(second.phrasesDownloaded && second.phrasesUploaded && second.clipboardDownloaded)
        // The merged phrases must be the newest local one, then the older local one, then the
        // remote one.
        assertEquals(listOf("乙", "甲", "丙"), history.phrases())
        assertEquals(listOf("复制二"), history.items())
        // The phrase generation is 3 after the merge upload.
        assertEquals(3, ClipboardCloudSync.state(context).phrasesGeneration)

        // Quick symbols that a lexicon sync brought down reach the engine config switched on.
        val root = File(context.filesDir, "jdime")
        // Writes a quick-symbol line where lexicon sync stores downloaded symbols, then
        // regenerates the engine configs from Settings.
        BundledDataRoot.cloudQuickSymbolsFile(root).writeText("zz: ★\n")
        BundledDataRoot.writeConfigs(root, Settings(context))
        assertTrue(File(root, "shape/jdime.toml").readText().contains("[quick_symbols]\nenabled = true\ndictionary"))

        // A remark-only save keeps the login; deleting the current server logs out to the official one.
        assertFalse(CloudSync.saveServer(context, api.copy(remark = "家里"), api.api).getOrThrow())
        assertTrue(CloudSync.state(context).enabled)
        CloudSync.deleteServer(context, api.api)
        assertTrue(CloudSync.server(context).official)
        // After the current server is deleted, the official server is selected, the device is
        // logged out and no clipboard or phrase sync stays on.
        assertFalse(CloudSync.state(context).loggedIn || ClipboardCloudSync.state(context).anyEnabled)
    }
}
