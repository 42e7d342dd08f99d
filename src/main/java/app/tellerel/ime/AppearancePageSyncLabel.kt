/*
 * Chooses the sync button's label from the shared busy flag, so the text changes while a workshop
 * sync is running.
 */
package app.tellerel.ime

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AppearancePageSyncLabel(
    private val workshopBusy: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        Text(if (workshopBusy.value) "正在同步…" else "同步我的皮肤")
    }
}
