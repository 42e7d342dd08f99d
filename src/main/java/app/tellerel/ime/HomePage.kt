/*
 * Shows two buttons that hand enabling and switching the input method back to the caller. Below
 * them is one card for each page that Page.visiblePages returns with listedOnHome set, and tapping
 * a card passes that page to navigate.
 */
package app.tellerel.ime

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 首页：启用与切换输入法，下面列出各设置分页。调试页不在列表里，只能经 extra 打开。
 */
@Composable
internal fun HomePage(onEnableIme: () -> Unit, onSwitchIme: () -> Unit, navigate: (Page) -> Unit) {
    // Weight 1f on each button splits the row evenly between them.
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = onEnableIme, modifier = Modifier.weight(1f)) { Text("启用输入法") }
        OutlinedButton(onClick = onSwitchIme, modifier = Modifier.weight(1f)) { Text("切换输入法") }
    }
    // visiblePages keeps the sub-pages (SkinImport, AdvancedEdit); they are reached from their parents.
    Page.visiblePages().filter { it.listedOnHome }.forEach { page ->
        Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { navigate(page) }) {
            Column(Modifier.padding(16.dp)) {
                Text(page.title, style = MaterialTheme.typography.titleMedium)
                // The page's summary is shown under its title through Note.
                Note(page.summary)
            }
        }
    }
}
