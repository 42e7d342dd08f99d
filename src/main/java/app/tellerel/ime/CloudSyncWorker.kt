package app.tellerel.ime

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** App-private background lexicon sync. */
class CloudSyncWorker(
    appContext: Context,
    parameters: WorkerParameters
) : CoroutineWorker(appContext, parameters) {
    override suspend fun doWork(): Result {
        // Run on the IO dispatcher so the blocking state reads and the sync call stay off the main
        // thread.
        return withContext(Dispatchers.IO) {
        // Serialize the deferred and immediate entry points before reading
        // state, so they cannot both believe they own the same attempt.
        CloudSyncSerialGate.run {
        val syncState = CloudSync.state(applicationContext)
        // When policy no longer schedules automatic sync, finish as success so WorkManager does
        // not retry.
        if (!AutoSyncPolicy.shouldSchedule(syncState)) return@run Result.success()
        // Do not consume the interval attempt while the keyboard is
        // composing/editing.
        if (ImeRuntimeState.isInputViewVisible()) return@run Result.retry()
        // Claim only after the active-input guard so an automatic attempt
        // cannot mask work that should run when the editor closes.
        if (!CloudSync.claimAutomaticAttempt(applicationContext)) {
            // A refused claim ends this run as success, not retry, so it is never rescheduled.
            return@run Result.success()
        }
        val result = CloudSync.syncLexicon(applicationContext)
        // The outcome is recorded before deciding; failures retry only while AutoSyncPolicy
        // accepts runAttemptCount.
        result.fold(
            onSuccess = { message ->
                CloudSync.recordAutomaticResult(applicationContext, message, success = true)
                Result.success()
            },
            onFailure = { error ->
                CloudSync.recordAutomaticResult(
                    applicationContext,
                    error.message ?: "未知错误",
                    success = false
                )
                if (AutoSyncPolicy.shouldRetry(runAttemptCount)) Result.retry()
                else Result.failure()
            }
        )
        }
        }
    }
}
