/*
 * Installs or updates one catalog entry, then reports the outcome through the shared states and a
 * toast. RemoteCatalog.install runs on the IO dispatcher, and only a null result leads on to
 * redeploy, whose Boolean helps choose the final text. Any other result is kept as the status
 * message. On either path the online page is reloaded into mine and installed before busy is
 * cleared.
 */
package app.tellerel.ime

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

internal class InstallEntry(
    private val outdated: Boolean,
    private val entry: RemoteCatalog.Entry,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val root: File,
    private val mine: MutableState<List<SchemeCatalog.Scheme>>,
    private val installed: MutableState<Map<String, String>>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        busy.value = true
        status.value = "正在" + (if (outdated) "更新" else "下载") + " " + entry.display + "（" + entry.size + "）…"
        val action = if (outdated) "更新" else "下载"
        var message = withContext(Dispatchers.IO) { RemoteCatalog.install(context, root, entry) }
        if (message == null) {
            status.value = entry.display + " 已" + action + "，正在部署…"
            // For a fresh install the message below ignores this result.
            val switched = redeploy(context, root, entry.id)
            // On success this replaces the null with the final message, so the status always ends with
            // one text.
            message = when {
                // There are three outcomes: outdated with switched true, outdated with switched
                // false, and any non-outdated install.
                outdated && switched ->
                    entry.display + " 已更新到 " + entry.version + "，键盘已换用新表"

                outdated ->
                    entry.display + " 已更新到 " + entry.version + "；它不是当前方案，选中即用新表"

                else ->
                    entry.display + " 已安装，可在输入方案或键盘三点菜单中切换"
            }
        }
        status.value = message
        reloadOnlinePage(root, mine, installed)
        busy.value = false
        // The toast repeats whatever status now holds, which is either install's message or the
        // composed one.
        Toast.makeText(context, status.value, Toast.LENGTH_LONG).show()
    }
}

/** 安装或更新一张目录里的码表（OnlinePageEntryContent 的按钮）。 */
internal suspend fun installOnlineEntry(
    outdated: Boolean,
    entry: RemoteCatalog.Entry,
    context: Context,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    root: File,
    mine: MutableState<List<SchemeCatalog.Scheme>>,
    installed: MutableState<Map<String, String>>,
) = coroutineScope { InstallEntry(outdated, entry, context, busy, status, root, mine, installed)(this) }
