/*
 * Runs automatic cloud-sync reconciliation, then reads the sync state on the IO dispatcher, and
 * publishes it through the cloud holder.
 */
package app.tellerel.ime

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun accountPageCloudLoad(
    context: Context,
    cloud: MutableState<CloudSync.State>,
) {
    withContext(Dispatchers.IO) {
        accountPageReconcile(context)
    }
    // This runs only after reconciliation returns, because the two withContext blocks execute in
    // sequence.
    val cloudState = withContext(Dispatchers.IO) {
        accountPageLoadState(context)
    }
    cloud.value = cloudState
}
