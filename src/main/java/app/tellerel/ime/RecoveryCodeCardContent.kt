/*
 * Renders the one-time recovery-code card inside the caller's column: an error-coloured heading
 * and warning, the code in a selectable block, then a row with a copy button and a dismiss button.
 * Copying reads the clipboard service from the passed context, puts the code on it as a plain-text
 * clip, and confirms with a short toast. Dismissal does nothing here beyond invoking the caller's
 * onSaved, so hiding the card is left to the caller.
 */
package app.tellerel.ime

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Content of the recovery-code card: a warning, the selectable code, and
// buttons to copy the code or dismiss the card once it has been saved.
@Composable
fun ColumnScope.RecoveryCodeCardContent(
    code: String, context: Context, onSaved: () -> Unit
) {
                                // The 16dp padding and start alignment apply to every element of
                                // the card; this column is nested inside the caller's ColumnScope.
                                Column(
                                    modifier = Modifier.padding(16.dp),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    // Bold and in the error colour so it reads as a warning; the
                                    // heading says the code is shown only this one time.
                                    Text("恢复码 · 只显示这一次", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.error)
                                    Spacer(Modifier.height(6.dp))
                                    // Explains why losing the code is final: the cloud holds only
                                    // a key encrypted with this code, which the server cannot
                                    // decrypt, so personal word lists cannot be restored on a new
                                    // device.
                                    Text(
                                        "请立刻复制并离线保存。丢失后无法在新设备恢复个人词库，我们也无法帮你找回 —— 云端只有用它加密过的密钥，服务器解不开。",
                                        style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.error
                                    )
                                    Spacer(Modifier.height(10.dp))
                                    // Selection lets the user long-press and copy the code by hand
                                    // as an alternative to the copy button.
                                    SelectionContainer {
                                        Text(
                                            code,
                                            style = MaterialTheme.typography.titleMedium,
                                            fontWeight = FontWeight.Bold,
                                            modifier = Modifier.background(MaterialTheme.colorScheme.surface).padding(10.dp)
                                        )
                                    }
                                    Spacer(Modifier.height(12.dp))
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        // Each tap replaces the primary clip with the code under a
                                        // fixed label and shows a short confirmation; it does not
                                        // dismiss the card.
                                        Button(onClick = {
                                            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE)
                                                as ClipboardManager
                                            cm.setPrimaryClip(ClipData.newPlainText("码圈云同步恢复码", code))
                                            Toast.makeText(context, "恢复码已复制", Toast.LENGTH_SHORT).show()
                                        }) { Text("复制恢复码") }
                                        // maxLines = 1 with softWrap = false keeps the dismiss
                                        // label on a single line even when the row is narrow.
                                        OutlinedButton(onClick = onSaved) { Text("我已保存(收起)", maxLines = 1, softWrap = false) }
                                    }
                                }
}
