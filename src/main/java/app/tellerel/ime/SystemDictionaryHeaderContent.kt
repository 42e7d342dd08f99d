package app.tellerel.ime

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Header item of the system dictionary list: profile switch, filters, search and paging.
internal class SystemDictionaryHeaderContent(
    private val busy: Boolean,
    private val profile: MutableState<String>,
    private val cursors: MutableState<List<Long>>,
    private val selector: MutableState<Boolean>,
    private val shapes: List<SchemeCatalog.Scheme>,
    private val shape: MutableState<String>,
    private val hiddenOnly: MutableState<Boolean>,
    private val input: MutableState<String>,
    private val query: MutableState<String>,
    private val revision: MutableIntState,
    private val page: MutableState<SystemDictionaryResult>,
    private val message: MutableState<String>
) {
    /**
     * Every button, chip and text field below is disabled while busy is true, so no state here
     * changes during a pending operation.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The cursors list is a stack of page-start cursors, and resetting it to
                // listOf(0L) returns to the first page whenever the profile changes.
                OutlinedButton(onClick = { profile.value = "pinyin"; cursors.value = listOf(0L) }, enabled = !busy) { Text("拼音词库") }
                OutlinedButton(onClick = { profile.value = "shape"; cursors.value = listOf(0L) }, enabled = !busy) { Text("形码词库") }
            }
            // Any profile value other than "pinyin" shows the shape label.
            Text(if (profile.value == "pinyin") "当前：菜籽拼音（所有拼音方案共用）" else "当前形码（含导入／下载表）")
            // The scheme selector appears only for the shape profile.
            if (profile.value == "shape") {
                Box(contentAlignment = Alignment.TopStart) {
                    OutlinedButton(onClick = { selector.value = true }, enabled = !busy) {
                        ShapeButtonLabel(shapes, shape)
                    }
                    // The selector state holds whether the menu is open: the button above sets it
                    // true and dismissing sets it false.
                    DropdownMenu(expanded = selector.value, onDismissRequest = { selector.value = false }) {
                        ShapeDropdownItems(shapes, shape, cursors, selector)
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Switching between all entries and hidden-only entries also resets paging to the
                // first page.
                FilterChip(selected = !hiddenOnly.value, onClick = { hiddenOnly.value = false; cursors.value = listOf(0L) }, enabled = !busy, label = { Text("全部词条") })
                FilterChip(selected = hiddenOnly.value, onClick = { hiddenOnly.value = true; cursors.value = listOf(0L) }, enabled = !busy, label = { Text("仅已隐藏") })
            }
            // Typed text is capped at 256 characters, so a longer paste is truncated. It stays in
            // input and is not searched until Apply copies it into query.
            OutlinedTextField(input.value, { input.value = it.take(256) }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text("检索编码或词语") }, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Apply is enabled only when the trimmed search is non-blank or the hidden-only
                // filter is on. It increments revision on every press, so revision changes even
                // when the new query equals the previous one.
                Button(onClick = { query.value = input.value.trim(); cursors.value = listOf(0L); revision.intValue += 1 }, enabled = !busy && (hiddenOnly.value || input.value.isNotBlank())) { Text("应用") }
                // Previous pops the last cursor, for example [0, 40, 80] becomes [0, 40]. It needs
                // at least two entries so the initial 0 is never removed.
                OutlinedButton(onClick = { cursors.value = cursors.value.dropLast(1) }, enabled = !busy && cursors.value.size > 1) { Text("上一页") }
                // The non-null assertion relies on the enabled check, which keeps the button off
                // whenever the current page has no nextCursor.
                OutlinedButton(onClick = { cursors.value = cursors.value + page.value.nextCursor!! }, enabled = !busy && page.value.nextCursor != null) { Text("下一页") }
            }
            Text(message.value)
            Text("只隐藏显示，不修改原词库。恢复不会重新创建已删除的个人词。", style = MaterialTheme.typography.bodySmall)
        }
    }
}
