/*
 * A Compose cancel button that clears the rename target and shows the shape manager again, leaving
 * the entered name and the stored tables untouched.
 */
package app.tellerel.ime

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ShapeRenameCancelButton(
    private val shapeManagerRenaming: MutableState<SchemeCatalog.Scheme?>,
    private val showShapeManager: MutableState<Boolean>,
) {
    @Composable
    fun invoke() {
        TextButton(
            onClick = {
                shapeManagerRenaming.value = null
                showShapeManager.value = true
            },
            content = { Text("取消") },
        )
    }
}
