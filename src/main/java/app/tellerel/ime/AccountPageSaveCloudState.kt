/*
 * Reads the current cloud sync state for the account page's save flow.
 */
package app.tellerel.ime

import android.content.Context

internal fun accountPageSaveCloudState(context: Context): CloudSync.State =
    CloudSync.state(context)
