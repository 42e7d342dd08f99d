/*
 * Shows a confirm button's label as one Text inside the button's row scope.
 */
package app.tellerel.ime

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ConfirmButtonContent(private val text: String) {
    @Composable
    fun RowScope.invoke() {
        Text(text)
    }
}
