package app.tellerel.ime

import android.content.Context
import kotlin.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on IO; a true result is treated as requiring a new login.
 */
internal suspend fun accountPageSaveServer(
    context: Context,
    editedServer: CloudServerAddress.Server,
    serverDraft: String?
): Result<Boolean> = withContext(Dispatchers.IO) {
    CloudSync.saveServer(context, editedServer, serverDraft)
}
