/*
 * Delegates to CloudSync.reconcileAutomatic; the account page runs it on the IO dispatcher.
 */
package app.tellerel.ime

import android.content.Context

internal suspend fun accountPageReconcile(context: Context) {
    CloudSync.reconcileAutomatic(context)
}
