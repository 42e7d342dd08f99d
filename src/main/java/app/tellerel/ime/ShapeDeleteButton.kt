/*
 * A Compose text button that deletes one shape table. On click it clears the pending-delete
 * target, then in the given scope sets the busy flag, removes the table on the IO dispatcher, and
 * resets the active shape table if it was the one deleted. It then reports the outcome, reloads
 * the managed list and clears busy. The manager stays open only while tables remain.
 */
package app.tellerel.ime

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ShapeDeleteButton(
    private val scope: CoroutineScope,
    private val root: File,
    private val table: SchemeCatalog.Scheme,
    private val settings: Settings,
    private val setShapeImportMessage: (String) -> Unit,
    private val refresh: () -> Unit,
    private val shapeManagerBusy: MutableState<Boolean>,
    private val shapeManagerDeleting: MutableState<SchemeCatalog.Scheme?>,
    private val managedShapes: MutableState<List<SchemeCatalog.Scheme>>,
    private val showShapeManager: MutableState<Boolean>,
) {
    @Composable
    fun invoke() {
        TextButton(
            onClick = {
                shapeManagerDeleting.value = null
                scope.launch {
                    shapeManagerBusy.value = true
                    // RemoteCatalog.remove yields null on success, otherwise an error message that
                    // is shown in place of the deletion notice.
                    val error = withContext(Dispatchers.IO) {
                        RemoteCatalog.remove(root, table.id)
                    }
                    // The deleted table was the active one: fall back to the default shape table.
                    if (error == null && settings.shapeTable == table.file) {
                        val replacement = SchemeCatalog.defaultFor(root, "shape")
                        // With no default available the setting becomes an empty string.
                        settings.shapeTable = replacement ?: ""
                    }
                    setShapeImportMessage(error ?: ("已删除“" + table.display + "”。"))
                    reloadManagedShapes(root, refresh, managedShapes)
                    // Busy is cleared only after the reload, so the button stays disabled until
                    // the list reflects the deletion.
                    shapeManagerBusy.value = false
                    showShapeManager.value = managedShapes.value.isNotEmpty()
                }
            },
            enabled = !shapeManagerBusy.value,
            content = { Text("删除") },
        )
    }
}
