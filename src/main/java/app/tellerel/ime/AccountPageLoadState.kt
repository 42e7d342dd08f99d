/*
 * Reads the current cloud-sync state from CloudSync for the given context.
 */
package app.tellerel.ime

import android.content.Context

internal suspend fun accountPageLoadState(
    context: Context,
): CloudSync.State = CloudSync.state(context)
