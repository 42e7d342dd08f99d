/*
 * Shows the online catalog of shape tables as one card per entry, then the locally installed
 * removable tables, plus a rename dialog. All state lives in remembered holders that the card, row
 * and button helpers receive and update. entries stays null until the catalog is first fetched,
 * installed maps remote ids to installed versions, and busy disables the fetch button while work
 * runs. The installed list and versions are loaded once, when the page enters composition, via
 * reloadOnlinePage.
 */
package app.tellerel.ime

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.launch

/** 形码扩展：取在线码表目录，安装/更新，已装码表改名与删除。 */
@Composable
internal fun OnlinePage() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The same data directory the other settings pages and SchemeStore are given.
    val root = remember { File(context.filesDir, "jdime") }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    // null 表示还没取过目录。
    val entries = remember { mutableStateOf<List<RemoteCatalog.Entry>?>(null) }
    val mine = remember { mutableStateOf(emptyList<SchemeCatalog.Scheme>()) }
    val installed = remember { mutableStateOf(emptyMap<String, String>()) }
    val renaming = remember { mutableStateOf<SchemeCatalog.Scheme?>(null) }
    LaunchedEffect(Unit) { reloadOnlinePage(root, mine, installed) }

    Button(
        onClick = { scope.launch { CatalogLoader(busy, status, context, entries)(scope) } },
        enabled = !busy.value,
    ) { EntriesButtonLabel(entries)(this) }
    if (status.value.isNotEmpty()) Info(status.value)
    entries.value?.forEach { entry ->
        Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            // An entry counts as installed when its id is a key of installed, whatever version is
            // recorded.
            OnlinePageEntryContent(entry.id in installed.value, entry, scope, context, root, installed, busy, status, mine)
        }
    }
    if (mine.value.isNotEmpty()) {
        PageSectionTitle("本机已装")
        mine.value.forEach { table ->
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                OnlinePageRowContent(table, scope, root, context, busy, renaming, status, mine, installed)
            }
        }
    }
    // The dialog shows while renaming holds a table. The name state is keyed on that table, so
    // opening the dialog for another table starts from that table's display name.
    renaming.value?.let { table ->
        val name = remember(table) { mutableStateOf(table.display) }
        AlertDialog(
            onDismissRequest = { renaming.value = null },
            confirmButton = { OnlinePageConfirmButton(name, table, scope, root, renaming, busy, status, mine, installed) },
            dismissButton = { OnlinePageCancelButton(renaming) },
            title = { Text("改名") },
            text = { OnlineNameField(name)() },
        )
    }
}
