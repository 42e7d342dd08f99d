/*
 * Confirm button for the rename dialog. Every click closes the dialog. A changed, non-blank name
 * is then renamed in a background coroutine, and the local list is reloaded afterwards. The busy,
 * status, mine and installed states are shared with the rest of the online page.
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

/** 改名对话框的确认按钮：名字非空且有变化时在后台改名，然后重读本地列表。 */
@Composable
internal fun OnlinePageConfirmButton(
    name: MutableState<String>,
    table: SchemeCatalog.Scheme,
    scope: CoroutineScope,
    root: File,
    renaming: MutableState<SchemeCatalog.Scheme?>,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    mine: MutableState<List<SchemeCatalog.Scheme>>,
    installed: MutableState<Map<String, String>>,
) {
    TextButton(onClick = {
        val chosen = name.value.trim()
        renaming.value = null
        if (chosen.isNotEmpty() && chosen != table.display) {
            scope.launch {
                busy.value = true
                // rename 返回错误文案，成功时为 null
                val error = withContext(Dispatchers.IO) { RemoteCatalog.rename(root, table.id, chosen) }
                status.value = error ?: "已改名为 $chosen"
                reloadOnlinePage(root, mine, installed)
                // busy is cleared only after the reload, so the page's buttons stay disabled until
                // the lists are refreshed.
                busy.value = false
            }
        }
    }) { Text("确定") }
}
