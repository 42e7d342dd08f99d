/*
 * Removes a scheme on the IO dispatcher, redeploys only on success, then sets a status and reloads
 * the lists while busy is held.
 */
package app.tellerel.ime

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 删除 mine 内条目。成功后重新部署，再刷新列表。 */
internal suspend fun deleteScheme(
    scheme: SchemeCatalog.Scheme, root: File, context: Context,
    busy: MutableState<Boolean>, status: MutableState<String>,
    mine: MutableState<List<SchemeCatalog.Scheme>>,
    installed: MutableState<Map<String, String>>
) {
    busy.value = true
    val error = withContext(Dispatchers.IO) { removeRemote(scheme, root) }
    if (error == null) redeploy(context, root, scheme.remoteId)
    // A null error means success, so the status becomes the scheme's display name plus a deleted
    // suffix.
    status.value = error ?: (scheme.display + " 已删除")
    reloadOnlinePage(root, mine, installed)
    busy.value = false
}
