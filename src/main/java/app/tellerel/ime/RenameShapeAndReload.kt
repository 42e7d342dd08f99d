package app.tellerel.ime

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renames [table] to [chosen], reporting success/failure via
 * [setShapeImportMessage], then reloads the shape list and keeps the manager
 * dialog shown only while there are shapes left.
 */
suspend fun renameShapeAndReload(
    setShapeImportMessage: (String) -> Unit,
    table: SchemeCatalog.Scheme,
    chosen: String,
    shapeManagerBusy: MutableState<Boolean>,
    root: File,
    refresh: () -> Unit,
    managedShapes: MutableState<List<SchemeCatalog.Scheme>>,
    showShapeManager: MutableState<Boolean>,
) {
    // Raised before the IO work and lowered only after the reload, so the row buttons stay
    // disabled the whole time.
    shapeManagerBusy.value = true
    val err = withContext(Dispatchers.IO) {
        RemoteCatalog.rename(root, table.id, chosen)
    }
    setShapeImportMessage(
        if (err == null) "已将“${table.display}”改名为“$chosen”。" else err,
    )
    reloadManagedShapes(root, refresh, managedShapes)
    shapeManagerBusy.value = false
    // Checked after the reload, so the dialog closes once no shapes remain.
    showShapeManager.value = managedShapes.value.isNotEmpty()
}
