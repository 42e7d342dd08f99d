/*
 * Draws one scheme row on the online page: the display name, then rename and delete buttons.
 * Rename only stores this scheme in renaming, which opens the dialog and which the dialog's
 * buttons later clear. Delete launches deleteScheme in scope with the shared busy, status, mine
 * and installed states.
 */
package app.tellerel.ime

import android.content.Context

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 线上方案卡片中的一行：方案名 + 改名 / 删除按钮，忙碌时两个按钮都禁用。 */
@Composable
internal fun OnlinePageRowContent(
    table: SchemeCatalog.Scheme,
    scope: CoroutineScope,
    root: File,
    context: Context,
    busy: MutableState<Boolean>,
    renaming: MutableState<SchemeCatalog.Scheme?>,
    status: MutableState<String>,
    mine: MutableState<List<SchemeCatalog.Scheme>>,
    installed: MutableState<Map<String, String>>,
) {
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the name the width the two buttons leave free, so a long name cannot
        // push the buttons off the row.
        Text(table.display, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
        // 打开改名对话框
        TextButton(onClick = { renaming.value = table }, enabled = !busy.value) { Text("改名") }
        // Both buttons read busy.value, so while it is true neither can start a second rename or
        // delete.
        TextButton(
            onClick = {
                scope.launch { deleteScheme(table, root, context, busy, status, mine, installed) }
            },
            enabled = !busy.value,
        ) { Text("删除") }
    }
}
