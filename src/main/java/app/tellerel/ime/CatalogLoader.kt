/*
 * Fetches the remote catalog on the IO dispatcher and publishes it through shared Compose states,
 * holding busy true for the whole call.
 */
package app.tellerel.ime

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CatalogLoader(
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val context: Context,
    private val entries: MutableState<List<RemoteCatalog.Entry>?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        busy.value = true
        status.value = "正在取目录…"
        val loaded = withContext(Dispatchers.IO) { RemoteCatalog.fetch(context) }
        entries.value = loaded
        // A null list means the fetch failed, so status shows RemoteCatalog.lastError; otherwise
        // it shows the entry count, e.g. 3 for three entries.
        status.value = if (loaded == null) RemoteCatalog.lastError else "共 " + loaded.size + " 张可下载"
        busy.value = false
    }
}
