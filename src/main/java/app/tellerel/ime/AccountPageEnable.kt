/*
 * Passes the current recovery text to CloudSync.enable and returns its Result unchanged.
 */
package app.tellerel.ime

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun accountPageEnable(
    context: Context,
    recovery: MutableState<String>,
): Result<CloudSync.EnableResult> = CloudSync.enable(
    context,
    recovery.value,
)
