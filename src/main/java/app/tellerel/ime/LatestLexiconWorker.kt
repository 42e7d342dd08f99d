/*
 * Runs the periodic sync on the IO dispatcher. It succeeds quietly when the feature is disabled
 * and retries while the keyboard is showing. Otherwise it maps the sync result to success, retry
 * or failure.
 */
package app.tellerel.ime

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LatestLexiconWorker(
    appContext: Context,
    parameters: WorkerParameters
) : CoroutineWorker(appContext, parameters) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        if (!Settings(applicationContext).latestLexiconEnabled) return@withContext Result.success()
        // Avoid replacing the lexicon while the keyboard is on screen.
        if (ImeRuntimeState.isInputViewVisible()) return@withContext Result.retry()
        LatestLexicon.sync(applicationContext).fold(
            onSuccess = { Result.success() },
            onFailure = { if (runAttemptCount < 3) Result.retry() else Result.failure() }
        )
    }
}
