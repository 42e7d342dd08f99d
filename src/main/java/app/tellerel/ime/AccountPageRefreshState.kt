/*
 * Re-reads the cloud-sync state through CloudSync.state after an enable attempt.
 */
package app.tellerel.ime

import android.content.Context

internal suspend fun accountPageRefreshState(
    context: Context,
): CloudSync.State = CloudSync.state(context)
