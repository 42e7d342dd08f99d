/*
 * Runs the given task on the IO dispatcher and returns its Result.
 */
package app.tellerel.ime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun accountPageRunTask(task: () -> Result<*>): Result<*> = withContext(Dispatchers.IO) {
    task()
}
