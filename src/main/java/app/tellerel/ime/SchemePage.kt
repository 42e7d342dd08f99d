/*
 * Builds the input scheme page: choice rows for the current shape table and pinyin scheme, buttons
 * that open dialogs, and the dialogs themselves, each shown while its state holder is non-null or
 * true. Changes go through Settings plus refresh, which rebuilds the page. Importing a shape table
 * takes two steps: the picker fills the pending uri and names, then the import dialog's confirm
 * button runs the import. The manager dialog hides while its rename or delete dialog is open, and
 * cancelling either one reopens it. Status text goes through setSchemeStatus, so the caller keeps
 * it.
 */
package app.tellerel.ime

import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import java.io.File

/** 输入方案：形码码表、拼音方案、三点菜单收藏、码表导入与管理、自定义双拼。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SchemePage(
    settings: Settings,
    refresh: () -> Unit,
    schemeStatus: String?,
    setSchemeStatus: (String?) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val root = remember { File(context.filesDir, "jdime") }
    // Not remembered. It is recomputed on every recomposition.
    val pinyinRoot = File(root, "pinyin")
    // 页面随 refresh() 整体重建，这里读到的总是最新列表与当前方案。
    val shapes = remember { SchemeCatalog.list(root, "shape") }
    // Pinyin schemes with an empty file are dropped, since the file is the value written to
    // settings.pinyinTable.
    val pinyins = remember { SchemeCatalog.list(root, "pinyin").filter { it.file.isNotEmpty() } }
    // PageChoiceRow compares against this resolved value, not the raw setting.
    val currentShape = remember { SchemeCatalog.resolve(root, "shape", settings.shapeTable) }
    val currentPinyin = remember { SchemeCatalog.resolve(root, "pinyin", settings.pinyinTable) }

    // Only removable managed tables are listed, and the manager button appears only while this
    // list is non-empty.
    val managedShapes = remember { mutableStateOf(SchemeCatalog.managed(root).filter { it.removable }) }
    val shapeManagerBusy = remember { mutableStateOf(false) }
    val showShapeManager = remember { mutableStateOf(false) }
    val shapeManagerRenaming = remember { mutableStateOf<SchemeCatalog.Scheme?>(null) }
    // Holds the table awaiting delete confirmation; null hides that dialog.
    val shapeManagerDeleting = remember { mutableStateOf<SchemeCatalog.Scheme?>(null) }
    // A non-null uri opens the import dialog. Its source and display names are filled by the
    // picker callback in the same step.
    val pendingShapeUri = remember { mutableStateOf<Uri?>(null) }
    val pendingShapeSourceName = remember { mutableStateOf("") }
    val pendingShapeDisplayName = remember { mutableStateOf("") }
    val shapeImporting = remember { mutableStateOf(false) }
    val showHelp = remember { mutableStateOf(false) }
    // 正在编辑收藏的套装："shape" / "pinyin"，null 为不显示。
    val favoriteProfile = remember { mutableStateOf<String?>(null) }
    val favorites = remember { mutableStateOf(emptySet<String>()) }
    val showCustomPinyin = remember { mutableStateOf(false) }
    val customSchema = remember { mutableStateOf("") }
    val customError = remember { mutableStateOf("") }
    val customTestCode = remember { mutableStateOf("") }
    val customTestResult = remember { mutableStateOf("") }

    // Prefers the provider's display name. If the query throws, returns no row or yields null, the
    // name falls back to the uri's last path segment after its last slash, e.g. "a/b.txt" gives
    // "b.txt".
    val pickShapeTable = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val name = runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment.orEmpty().substringAfterLast('/')
        pendingShapeSourceName.value = name
        // The default display name drops only the last extension, e.g. "x.dict.txt" becomes
        // "x.dict"; a name with no dot stays whole.
        pendingShapeDisplayName.value = name.substringBeforeLast('.')
        // Setting the uri is what makes the import dialog below appear.
        pendingShapeUri.value = uri
    }

    schemeStatus?.let { Info(it) }
    PageSectionTitle("形码码表")
    // A scheme with no display name is labelled by its file, and the stored value is always the
    // file.
    PageChoiceRow(shapes.map { it.display.ifEmpty { it.file } to it.file }, currentShape) { file ->
        settings.shapeTable = file
        refresh()
    }
    FlowRow {
        // Disabled while shapeImporting is true, so a second file cannot be picked during an
        // import.
        TextButton(onClick = { pickShapeTable.launch(arrayOf("*/*")) }, enabled = !shapeImporting.value) { Text("导入码表") }
        TextButton(onClick = { showHelp.value = true }) { Text("码表导入教程") }
        if (managedShapes.value.isNotEmpty()) {
            TextButton(onClick = { showShapeManager.value = true }) { Text("管理已导入码表") }
        }
        // Copies the stored favorites into local state before the dialog opens, so it starts from
        // saved values.
        TextButton(onClick = {
            favorites.value = settings.favoriteShapeTables
            favoriteProfile.value = "shape"
        }) { Text("形码收藏") }
    }
    PageSectionTitle("拼音方案")
    PageChoiceRow(pinyins.map { it.display.ifEmpty { it.file } to it.file }, currentPinyin) { file ->
        settings.pinyinTable = file
        refresh()
    }
    FlowRow {
        TextButton(onClick = {
            customSchema.value = JdimeCore.nativeCustomPinyinGet(pinyinRoot.absolutePath).orEmpty()
            customError.value = if (customSchema.value.isEmpty()) JdimeCore.lastError else ""
            customTestResult.value = ""
            showCustomPinyin.value = true
        }) { Text("编辑自定义双拼") }
        TextButton(onClick = {
            favorites.value = settings.favoritePinyinTables
            favoriteProfile.value = "pinyin"
        }) { Text("拼音收藏") }
    }

    // One dialog serves both favorite sets; profile picks which scheme list is offered and which
    // settings field is read back.
    favoriteProfile.value?.let { profile ->
        val all = if (profile == "shape") shapes else pinyins
        AlertDialog(
            onDismissRequest = { favoriteProfile.value = null },
            confirmButton = { TextButton(onClick = { favoriteProfile.value = null }) { Text("完成") } },
            title = { Text("三点菜单收藏") },
            text = {
                MultiChoiceRowContent(all.map { it.display.ifEmpty { it.file } to it.file }, favorites.value) { file, on ->
                    settings.setSchemeFavorite(profile, file, on)
                    // Re-read from settings after each toggle, so the checkboxes show what was
                    // actually stored.
                    favorites.value = if (profile == "shape") settings.favoriteShapeTables else settings.favoritePinyinTables
                }()
            },
        )
    }
    // Dismissing clears the pending uri, which closes the dialog without importing.
    pendingShapeUri.value?.let { uri ->
        AlertDialog(
            onDismissRequest = { pendingShapeUri.value = null },
            confirmButton = {
                SchemePageImportButton(
                    scope, setSchemeStatus, context, root, settings, refresh, uri,
                    pendingShapeSourceName, pendingShapeDisplayName, pendingShapeUri, shapeImporting, managedShapes,
                )
            },
            dismissButton = { SchemePageResetButton(pendingShapeUri) },
            title = { Text("导入码表") },
            text = {
                Column {
                    Note(pendingShapeSourceName.value)
                    OutlinedTextField(
                        value = pendingShapeDisplayName.value,
                        onValueChange = { pendingShapeDisplayName.value = it.take(80) },
                        label = { Text("码表名称") },
                        singleLine = true,
                    )
                }
            },
        )
    }
    if (showHelp.value) ShapeTableImportHelpDialog { showHelp.value = false }
    if (showShapeManager.value) {
        AlertDialog(
            onDismissRequest = { showShapeManager.value = false },
            confirmButton = { TextButton(onClick = { showShapeManager.value = false }) { Text("关闭") } },
            title = { Text("管理已导入码表") },
            text = {
                ShapeManagerList(managedShapes, shapeManagerBusy, showShapeManager, shapeManagerRenaming, shapeManagerDeleting)()
            },
        )
    }
    // Cancelling or dismissing the rename reopens the manager list that renameShapeAction hid.
    shapeManagerRenaming.value?.let { table ->
        val nameState = remember(table) { mutableStateOf(table.display) }
        AlertDialog(
            onDismissRequest = {
                shapeManagerRenaming.value = null
                showShapeManager.value = true
            },
            confirmButton = {
                ShapeRenameButton(
                    nameState, scope, root, table, setSchemeStatus, refresh, shapeManagerBusy, shapeManagerRenaming,
                    managedShapes, showShapeManager,
                ).invoke()
            },
            dismissButton = { ShapeRenameCancelButton(shapeManagerRenaming, showShapeManager).invoke() },
            title = { Text("改名") },
            text = { ShapeNameField(nameState).invoke() },
        )
    }
    // cancel serves as both the dismiss action and the cancel button. It hides this dialog and
    // restores the manager list that deleteShapeAction hid.
    shapeManagerDeleting.value?.let { table ->
        val cancel = {
            shapeManagerDeleting.value = null
            showShapeManager.value = true
        }
        AlertDialog(
            onDismissRequest = cancel,
            confirmButton = {
                ShapeDeleteButton(
                    scope, root, table, settings, setSchemeStatus, refresh, shapeManagerBusy, shapeManagerDeleting,
                    managedShapes, showShapeManager,
                ).invoke()
            },
            dismissButton = { TextButton(onClick = cancel) { Text("取消") } },
            title = { Text("删除码表") },
            text = { Text("删除“${table.display}”？") },
        )
    }
    if (showCustomPinyin.value) {
        AlertDialog(
            onDismissRequest = { showCustomPinyin.value = false },
            confirmButton = {
                TextButton(onClick = {
                    if (JdimeCore.nativeCustomPinyinSet(pinyinRoot.absolutePath, customSchema.value) == 0) {
                        settings.pinyinTable = "caizi-double-custom.jdx"
                        showCustomPinyin.value = false
                        setSchemeStatus("已保存自定义双拼，并设为当前拼音方案。")
                        refresh()
                    } else {
                        customError.value = JdimeCore.lastError.ifEmpty { "保存失败" }
                    }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { showCustomPinyin.value = false }) { Text("取消") } },
            title = { Text("自定义双拼") },
            text = {
                CustomDoublePinyinDialogContent(customSchema, customError, customTestCode, customTestResult)()
            },
        )
    }
}
