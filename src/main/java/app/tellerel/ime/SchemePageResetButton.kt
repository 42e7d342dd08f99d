/*
 * Discards a pending shape-table import by setting the shared pending URI to null; the click
 * lambda is remembered so it is not rebuilt on recomposition.
 */
package app.tellerel.ime

import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Drops the pending shape-table import.
@Composable
fun SchemePageResetButton(pendingShapeUri: MutableState<Uri?>) {
                                            val resetClick = remember { { pendingShapeUri.value = null } }
                                            TextButton(onClick = resetClick) { Text("重置") }
}
