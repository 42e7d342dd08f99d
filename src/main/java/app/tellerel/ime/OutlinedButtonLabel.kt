/*
 * Picks the button text from outdated alone, matching the action words that InstallEntry puts into
 * its status.
 */
package app.tellerel.ime

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class OutlinedButtonLabel(private val outdated: Boolean) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(text = if (outdated) "更新" else "下载")
    }
}
