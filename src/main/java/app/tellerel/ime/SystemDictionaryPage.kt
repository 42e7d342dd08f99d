/*
 * Screen for looking up system dictionary records by word or code, one page at a time, and for
 * hiding or otherwise changing records. Two effects drive it. The first reruns the page query on
 * the IO dispatcher whenever the profile, shape scheme, hidden filter, query text, cursors or
 * revision change. The second applies a pending mutation and, on success, returns to the first
 * page and bumps revision so the first effect reloads. A hide request passes through the confirm
 * dialog before it becomes the pending mutation. Other row mutations go straight through.
 */
package app.tellerel.ime

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

@Composable
fun SystemDictionaryPage() {
  val context = LocalContext.current
  val root = remember { File(context.filesDir, "jdime") }
  val settings = remember { Settings(context) }
  val fonts = rememberExternalFontText()
  val shapeSchemes = remember { SchemeCatalog.list(root, "shape") }
  var profile by remember { mutableStateOf("pinyin") }
  // Starts from the saved shape table resolved against the catalog. Picking a scheme here only
  // changes this local state.
  var shape by remember { mutableStateOf(SchemeCatalog.resolve(root, "shape", settings.shapeTable)) }
  var shapePickerOpen by remember { mutableStateOf(false) }
  var hiddenOnly by remember { mutableStateOf(false) }
  var word by remember { mutableStateOf("") }
  var query by remember { mutableStateOf("") }
  // The whole list is handed to queryPage as the paging token. listOf(0L) means the first page.
  var cursors by remember { mutableStateOf(listOf(0L)) }
  // Plain counter whose only role is to be a key of the query effect, so refresh and successful
  // writes can force a reload.
  var revision by remember { mutableIntStateOf(0) }
  var page by remember { mutableStateOf(SystemDictionaryResult()) }
  var message by remember {
    mutableStateOf("输入完整字词或编码后查询。")
  }
  var queryBusy by remember { mutableStateOf(false) }
  var mutationBusy by remember { mutableStateOf(false) }
  val busy = queryBusy || mutationBusy
  var confirm by remember { mutableStateOf<SystemDictionaryMutation?>(null) }

  // A key change cancels the running block and starts a new one, so only the latest query writes
  // page and message.
  LaunchedEffect(profile, shape, hiddenOnly, query, cursors, revision) {
    page = SystemDictionaryResult()
    // With hiddenOnly on, a blank query still runs and lists hidden records. Only the unfiltered
    // blank case is skipped.
    if (!hiddenOnly && query.isBlank()) {
      // 默认不展开完整词库；输入字词或编码后才查询当前分页。
      queryBusy = false
      message = "输入完整字词或编码后查询；不会展开完整词库。"
      return@LaunchedEffect
    }
    queryBusy = true
    message = "正在查询…"
    val result =
      withContext(Dispatchers.IO) {
        // Exceptions from queryPage become a Result here and are shown as the message instead of
        // escaping the effect.
        runCatching {
          queryPage(
            profile = profile,
            shapeScheme = shape,
            root = root,
            query = query,
            token = cursors,
            hiddenOnly = hiddenOnly,
          )
        }
      }
    result.onSuccess { found ->
      page = found
      message =
        if (found.entries.isEmpty()) {
          "没有找到记录。"
        } else {
          "本页 ${found.entries.size} 条"
        }
    }.onFailure { error ->
      message = error.message ?: "查询失败"
    }
    queryBusy = false
  }

  // Single pending-write slot. Setting it is what launches the effect below.
  var mutation by remember { mutableStateOf<SystemDictionaryMutation?>(null) }

  LaunchedEffect(mutation) {
    val pending = mutation ?: return@LaunchedEffect
    mutationBusy = true
    val result =
      withContext(Dispatchers.IO) {
        runCatching { applyMutation(pending, root, settings) }
      }
    // Freeing the slot restarts this effect with a null key, which exits at the elvis return.
    mutation = null
    mutationBusy = false
    result.onSuccess {
      // 写入成功后回到第一页并重新查询。
      cursors = listOf(0L)
      // If the list was already listOf(0L), the equal value triggers no state change, so bumping
      // revision is what actually forces the reload.
      revision += 1
    }.onFailure { error ->
      message = error.message ?: "操作失败"
    }
  }

  LazyColumn(
    modifier = Modifier.fillMaxSize().padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    item {
      SystemDictionaryHeader(
        busy = busy,
        profile = profile,
        cursors = cursors,
        onProfileChange = { profile = it },
        onCursorsChange = { cursors = it },
        shapePickerOpen = shapePickerOpen,
        shapeSchemes = shapeSchemes,
        onShapePickerOpenChange = { shapePickerOpen = it },
        shape = shape,
        onShapeChange = {
          shape = it
          shapePickerOpen = false
        },
        hiddenOnly = hiddenOnly,
        onHiddenOnlyChange = { hiddenOnly = it },
        word = word,
        onWordChange = { word = it },
        query = query,
        onQueryChange = { query = it },
        onRefresh = { revision += 1 },
        page = page,
        message = message,
      )
    }
    items(page.entries) { entry ->
      SystemDictionaryEntryRow(
        entry = entry,
        busy = busy,
        fonts = fonts,
        profile = profile,
        shape = shape,
        onRequestHide = { confirm = it },
        onMutation = { mutation = it },
      )
    }
  }

  // Shown while confirm holds a hide request. Confirming hands it to mutation, and dismissing or
  // cancelling drops it without writing.
  confirm?.let { change ->
    val entry = change.entry
    AlertDialog(
      onDismissRequest = { confirm = null },
      confirmButton = {
        TextButton(
          onClick = {
            confirm = null
            mutation = change
          },
        ) { Text("隐藏") }
      },
      dismissButton = {
        TextButton(onClick = { confirm = null }) {
          Text("取消")
        }
      },
      title = { Text("隐藏记录") },
      text = { Text(fonts.of("${entry.word}（${entry.code}）\n可在已隐藏记录中恢复。")) },
    )
  }
}
