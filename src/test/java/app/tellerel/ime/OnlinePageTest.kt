/*
 * Drives the online table catalog page through install, update, rename and delete, serving a
 * catalog.toml and a table file from a temporary folder. The publish helper rewrites the catalog
 * between steps, so a refresh sees a new version. Rename and delete run after the server is closed
 * and need only local state. Results are checked through the status text, SchemeCatalog's managed
 * list and the shape config.
 */
package app.tellerel.ime

import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import stub.server.FileServer

/** The online table catalog through OnlinePage as SettingsAppContent calls it, against the catalog server stand-in. */
@RunWith(SharedNativeRunner::class)
class OnlinePageTest {
    @get:Rule
    val compose = pageComposeRule()

    @get:Rule
    val folder = TemporaryFolder()

    /** Publishes table "demo" at [version] in the legacy catalog.toml only, beside a hidden and an unhashed entry. */
    private fun publish(version: String, table: String) {
        // FileServer serves the folder root, so this path stands for the catalog's host and path.
        val v1 = File(folder.root, "downloads.example/jdime-shape/v1")
        File(v1, "tables").mkdirs()
        File(v1, "tables/demo.txt").writeText(table)
        // Lowercase hex SHA-256 of the table bytes, written as the entry's sha256 beside its byte
        // count.
        val sha = MessageDigest.getInstance("SHA-256").digest(table.toByteArray())
            .joinToString("") { "%02x".format(it) }
        // Only "demo" has a display name, version and byte count; "mishi" and the unhashed entry
        // lack fields, and the status counts only one downloadable table.
        File(v1, "catalog.toml").writeText(
            """
            # test catalog
            [[tables]]
            id = "demo"
            display_name = "示例形码"
            version = "$version"
            [tables.runtime]
            path = "tables/demo.txt"
            sha256 = "$sha"
            bytes = ${table.toByteArray().size}

            [[tables]]
            id = "mishi"
            [tables.runtime]
            path = "tables/demo.txt"
            sha256 = "$sha"

            [[tables]]
            id = "unhashed"
            [tables.runtime]
            path = "tables/demo.txt"
            """.trimIndent(),
        )
    }

    @Test
    fun catalogInstallUpdateRenameDelete() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val host = PageHost(compose, context)
        assertNull(BundledDataRoot.prepare(context, host.settings).error)
        publish("2026.01.01", "aa\t工\n")
        FileServer.start(folder.root).use {
            host.show { OnlinePage() }
            host.click("获取目录")
            host.await("共 1 张可下载")
            host.click("安装")
            host.await("示例形码 已安装，可在输入方案或键盘三点菜单中切换")
            // The single removable managed entry is the install, and it records the remote id and
            // version.
            val installed = SchemeCatalog.managed(host.root).single { it.removable }
            assertEquals("demo" to "2026.01.01", installed.remoteId to installed.remoteVersion)

            // An update of the current table switches the keyboard to it.
            host.settings.shapeTable = installed.file
            // The new version adds a line, so its hash changes; the refresh shows the installed
            // version and an update.
            publish("2026.02.01", "aa\t工\nab\t式\n")
            host.click("刷新目录")
            host.await("已装 2026.01.01 · 可更新")
            host.click("更新")
            host.await("示例形码 已更新到 2026.02.01，键盘已换用新表")
            assertTrue(host.shapeConfig().contains(installed.file))
        }
        host.click("改名")
        compose.onNodeWithText("名称").performTextReplacement("新示例")
        host.click("确定")
        host.await("已改名为 新示例")
        host.click("删除")
        host.await("新示例 已删除")
        // The status is set after the redeploy: the keyboard is already off the removed table.
        assertTrue(SchemeCatalog.managed(host.root).none { it.removable })
        assertTrue(host.shapeConfig().contains("shape-fixture.jdx"))
    }
}
