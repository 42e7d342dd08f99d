/*
 * Shows a single-line outlined text field bound to nameState. It displays the current value and
 * writes every edit straight back, so the state holds the only copy of the text.
 */
package app.tellerel.ime

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class OnlineNameField(private val nameState: MutableState<String>) {
    @Composable
    operator fun invoke() {
        val name = nameState.value
        OutlinedTextField(
            name,
            onValueChange = { nameState.value = it },
            label = { Text("名称") },
            singleLine = true,
        )
    }
}
