/*
 * Saves the chosen server and optional edited API on the IO dispatcher; the page reads the Boolean
 * as needing a new login.
 */
package app.tellerel.ime

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun accountPageSaveServer(
    context: Context,
    chosen: CloudServerAddress.Server,
    editedApi: String?
): Result<Boolean> = withContext(Dispatchers.IO) {
    CloudSync.saveServer(context, chosen, editedApi)
}
