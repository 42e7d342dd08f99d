/*
 * Runs a workshop skin sync on the IO dispatcher, then reports back through the callbacks: it
 * clears busy, sets a message and refreshes.
 */
package app.tellerel.ime

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── Workshop sync helper (needs Context) ──────────────────────────────────────

internal suspend fun syncWorkshop(
    context: Context,
    refresh: () -> Unit,
    setWorkshopBusy: (Boolean) -> Unit,
    setWorkshopMessage: (String?) -> Unit,
) {
    val result = withContext(Dispatchers.IO) {
        // runCatching turns any exception thrown by the sync into a failed result instead of
        // letting it propagate.
        runCatching {
            WorkshopSkins.sync(context.applicationContext)
        }
    }
    setWorkshopBusy(false)
    setWorkshopMessage(
        result.fold(
            onSuccess = { "已同步 ${it} 份皮肤；在上方列表或键盘“皮肤→我的皮肤”中点选应用。" },
            onFailure = { it.message ?: "同步失败，本地设计仍保留" },
        ),
    )
    refresh()
}
