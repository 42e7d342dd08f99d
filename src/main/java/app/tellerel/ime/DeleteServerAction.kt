/*
 * Suspending call asking CloudSync to delete the chosen server, which is passed only by its api
 * value.
 */
package app.tellerel.ime

import android.content.Context

internal class DeleteServerAction(
    private val context: Context,
    private val chosen: CloudServerAddress.Server,
) {
    suspend operator fun invoke() = CloudSync.deleteServer(context, chosen.api)
}
