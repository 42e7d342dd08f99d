/*
 * Helpers behind the scheme page's shape-table import and manager dialog. One runs an import
 * coroutine from file read to message, one reloads the managed list and refreshes, and two build
 * click handlers that swap the manager dialog for a rename or delete dialog. All state arrives as
 * MutableState holders owned by SchemePage.
 */
package app.tellerel.ime

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 重读已导入（可删）的形码码表，再让设置页按新列表重建。 */
internal suspend fun reloadManagedShapes(
    root: File,
    refresh: () -> Unit,
    managedShapes: MutableState<List<SchemeCatalog.Scheme>>,
) {
    // The catalog is read on the IO dispatcher, and refresh then runs back in the caller's
    // coroutine context.
    managedShapes.value = withContext(Dispatchers.IO) { SchemeCatalog.managed(root).filter { it.removable } }
    refresh()
}

/** 把所选文件交给共享核心导入为码表；成功后设为当前形码码表。 */
internal fun schemePageImportShapeTable(
    scope: CoroutineScope,
    setShapeImportMessage: (String) -> Unit,
    shapeImporting: MutableState<Boolean>,
    context: Context,
    root: File,
    settings: Settings,
    refresh: () -> Unit,
    managedShapes: MutableState<List<SchemeCatalog.Scheme>>,
    uri: Uri,
    sourceName: String,
    displayName: String,
) {
    scope.launch {
        shapeImporting.value = true
        // Reading the file, the native import and parsing its result all run on IO inside
        // runCatching. A null stream, a null parse or any thrown exception therefore becomes a
        // failure whose message is shown; an exception with no message shows its class name
        // instead.
        val result = withContext(Dispatchers.IO) {
            runCatching {
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: error("无法读取所选文件")
                ShapeTableImportResult.parse(
                    JdimeCore.nativeImportShapeTable(root.absolutePath, sourceName, displayName, bytes),
                ) ?: error(JdimeCore.lastError.ifEmpty { "码表导入失败" })
            }
        }
        // Only a successful import changes the current shape table, and it does so before the
        // refresh below writes the configs.
        result.onSuccess { imported -> settings.shapeTable = imported.file }
        setShapeImportMessage(
            result.fold({ it.successMessage() }, { "导入失败：${it.message ?: it.javaClass.simpleName}" }),
        )
        // Runs after either outcome, so the manager list and page are reloaded even after a failed
        // import. shapeImporting is cleared only after the reload.
        reloadManagedShapes(root, refresh, managedShapes)
        shapeImporting.value = false
    }
}

/** 管理对话框里的“改名”：收起管理列表，打开改名对话框。 */
internal fun renameShapeAction(
    entry: SchemeCatalog.Scheme,
    showShapeManager: MutableState<Boolean>,
    shapeManagerRenaming: MutableState<SchemeCatalog.Scheme?>,
): () -> Unit = {
    showShapeManager.value = false
    shapeManagerRenaming.value = entry
}

/** 管理对话框里的“删除”：收起管理列表，打开删除确认。 */
internal fun deleteShapeAction(
    entry: SchemeCatalog.Scheme,
    showShapeManager: MutableState<Boolean>,
    shapeManagerDeleting: MutableState<SchemeCatalog.Scheme?>,
): () -> Unit = {
    showShapeManager.value = false
    shapeManagerDeleting.value = entry
}

@Composable
internal fun renameButtonLabel() {
    Text("改名")
}

@Composable
internal fun deleteButtonLabel() {
    Text("删除")
}
