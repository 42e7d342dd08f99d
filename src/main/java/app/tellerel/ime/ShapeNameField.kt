/*
 * A single-line outlined text field bound to the shared name state; each edit is capped at 80
 * characters, so longer pastes are truncated rather than rejected.
 */
package app.tellerel.ime

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ShapeNameField(
    private val nameState: MutableState<String>,
) {
    @Composable
    fun invoke() {
        OutlinedTextField(
            value = nameState.value,
            onValueChange = { nameState.value = it.take(80) },
            label = { Text("新名称") },
            singleLine = true,
        )
    }
}
