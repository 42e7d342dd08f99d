/*
 * Renders one online catalog entry as a row, with its name, metadata and installed version on the
 * left and an action on the right. The `here` flag and the installed-versions map decide the
 * action. It is a plain "已安装" label when the versions match, and otherwise an install or update
 * button. Clicking the button launches installOnlineEntry in the caller's scope and hands it the
 * shared busy, status, mine and installed states. The button stays disabled while busy is true.
 */
package app.tellerel.ime

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 在线页单条目卡片内容：名称、元信息、已装版本，以及安装/更新按钮。
 */
@Composable
internal fun OnlinePageEntryContent(
    here: Boolean,
    entry: RemoteCatalog.Entry,
    scope: CoroutineScope,
    context: Context,
    root: File,
    installed: MutableState<Map<String, String>>,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    mine: MutableState<List<SchemeCatalog.Scheme>>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(entry.display, style = MaterialTheme.typography.titleSmall)
            // Empty fields are dropped before joining, so family "x", version "" and size "3MB"
            // give "x · 3MB".
            Text(
                listOf(entry.family, entry.version, entry.size).filter { it.isNotEmpty() }.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
            // This line appears only when the installed map has this id, and it adds "可更新" when
            // the stored version differs from the catalog version.
            installed.value[entry.id]?.let { v ->
                Text(
                    if (v == entry.version) "已装 $v" else "已装 $v · 可更新",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // 本机已有该方案且版本不同时显示为更新
        val update = here && installed.value[entry.id] != entry.version
        // If here is true but the map lacks the id, null differs from the version, so this shows
        // an update button. If here is false, update is false and this shows an install button.
        if (here && !update) {
            Text("已安装", style = MaterialTheme.typography.bodySmall)
        } else {
            OutlinedButton(
                onClick = remember(scope, update, entry, context, root) {
                    {
                        scope.launch {
                            // 安装或更新在协程中进行
                            installOnlineEntry(update, entry, context, busy, status, root, mine, installed)
                        }
                    }
                },
                enabled = !busy.value,
            ) {
                OnlinePageButtonLabel(update)
            }
        }
    }
}

@Composable
private fun OnlinePageButtonLabel(update: Boolean) {
    // "更新" means update and "安装" means install.
    Text(if (update) "更新" else "安装")
}
