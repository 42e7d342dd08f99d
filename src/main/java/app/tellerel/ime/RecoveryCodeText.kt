/*
 * Shows a recovery code in monospace body-large text, coloured for display on an error container
 * background.
 */
package app.tellerel.ime

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

@Composable
internal fun RecoveryCodeText(code: String) {
    Text(
        code,
        style = MaterialTheme.typography.bodyLarge,
        fontFamily = FontFamily.Monospace,
        color = MaterialTheme.colorScheme.onErrorContainer,
    )
}
