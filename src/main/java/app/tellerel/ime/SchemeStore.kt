/*
 * Redeploys the backend configs after tables change, and reloads the online page's lists. Disk
 * work runs on the IO dispatcher, while the state holders are updated afterward in the caller's
 * context.
 */
package app.tellerel.ime

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 码表增删后的重新部署：重写两份后端配置，并让键盘重开会话。 */
object SchemeStore {
    internal fun deploy(context: Context, root: File): Settings {
        val settings = Settings(context)
        BundledDataRoot.writeConfigs(root, settings)
        // The generation is increased only after the configs have been written.
        settings.userDataGeneration += 1
        return settings
    }
}

/** 安装或删除后重新部署；当前形码码表正是该远程表时返回 true（键盘已换用新表）。 */
internal suspend fun redeploy(context: Context, root: File, remoteId: String): Boolean =
    withContext(Dispatchers.IO) {
        val current = SchemeCatalog.resolve(root, "shape", SchemeStore.deploy(context, root).shapeTable)
        // True only when the resolved current shape table is a managed table carrying this
        // remoteId; if the table was deleted, it is no longer listed and the result is false.
        SchemeCatalog.managed(root).any { it.file == current && it.remoteId == remoteId }
    }

/** 重读本机已装的可删码表和各远程表的已装版本。 */
internal suspend fun reloadOnlinePage(
    root: File,
    mine: MutableState<List<SchemeCatalog.Scheme>>,
    installed: MutableState<Map<String, String>>,
) {
    val (tables, versions) = withContext(Dispatchers.IO) {
        SchemeCatalog.managed(root).filter { it.removable } to RemoteCatalog.installedVersions(root)
    }
    mine.value = tables
    installed.value = versions
}
