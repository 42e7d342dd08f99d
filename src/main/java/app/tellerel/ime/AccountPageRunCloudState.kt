/*
 * Reads the current cloud sync state after an account page action.
 */
package app.tellerel.ime

import android.content.Context

internal fun accountPageRunCloudState(context: Context): CloudSync.State =
    CloudSync.state(context)
