/*
 * A Compose confirm button for renaming a shape table. On click it trims the entered name and
 * clears the rename target. It then launches renameShapeAndReload in the given scope, handing it
 * the busy flag, the managed list and the manager's visibility.
 */
package app.tellerel.ime

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShapeRenameButton(
    private val nameState: MutableState<String>,
    private val scope: CoroutineScope,
    private val root: File,
    private val table: SchemeCatalog.Scheme,
    private val setShapeImportMessage: (String) -> Unit,
    private val refresh: () -> Unit,
    private val shapeManagerBusy: MutableState<Boolean>,
    private val shapeManagerRenaming: MutableState<SchemeCatalog.Scheme?>,
    private val managedShapes: MutableState<List<SchemeCatalog.Scheme>>,
    private val showShapeManager: MutableState<Boolean>,
) {
    @Composable
    fun invoke() {
        TextButton(
            onClick = {
                val name = nameState.value.trim()
                shapeManagerRenaming.value = null
                scope.launch {
                    renameShapeAndReload(
                        setShapeImportMessage,
                        table,
                        name,
                        shapeManagerBusy,
                        root,
                        refresh,
                        managedShapes,
                        showShapeManager,
                    )
                }
            },
            enabled = !nameState.value.isBlank() && !shapeManagerBusy.value,
            content = { Text("确定") },
        )
    }
}
