/*
 * Cancel button for the rename dialog: setting renaming to null closes the dialog and leaves every
 * other state alone.
 */
package app.tellerel.ime

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 改名对话框的取消按钮：关闭对话框。 */
@Composable
internal fun OnlinePageCancelButton(renaming: MutableState<SchemeCatalog.Scheme?>) {
    TextButton(onClick = { renaming.value = null }) { Text("取消") }
}
