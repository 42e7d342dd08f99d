/*
 * Suspending wrapper that reads the current CloudSync state for the given context.
 */
package app.tellerel.ime

import android.content.Context

internal class LoadCloudState(
    private val context: Context,
) {
    suspend operator fun invoke() = CloudSync.state(context)
}
