/*
 * Builds the confirm button for a pending shape-table import. The button is enabled only while the
 * pending display name holds non-blank text. A tap reads the source name and the trimmed display
 * name, clears the pending URI, then passes everything to schemePageImportShapeTable together with
 * the scope and the shared import states.
 */
package app.tellerel.ime

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.io.File
import kotlinx.coroutines.CoroutineScope

// Confirms a pending shape-table import; enabled only once a display name
// has been entered.
@Composable
fun SchemePageImportButton(
    scope: CoroutineScope, setShapeImportMessage: (String) -> Unit,
    context: Context, root: File, settings: Settings, refresh: () -> Unit,
    uri: Uri,
     pendingShapeSourceName: MutableState<String>,
     pendingShapeDisplayName: MutableState<String>,
     pendingShapeUri: MutableState<Uri?>,
     shapeImporting: MutableState<Boolean>,
     managedShapes: MutableState<List<SchemeCatalog.Scheme>>) {
                                            // Recomputed on every recomposition, so a name of only
                                            // spaces such as "  " keeps the button disabled.
                                            val canImport = pendingShapeDisplayName.value.isNotBlank()
                                            // The state holders are not keys, but the lambda reads
                                            // their values when it is clicked, so it always sees
                                            // the current names.
                                            val importClick: () -> Unit = remember(scope, setShapeImportMessage, context, root, settings, refresh, uri) {
                                                {
                                                    val sourceName = pendingShapeSourceName.value
                                                    // Only the display name is trimmed, so " Foo "
                                                    // becomes "Foo"; the source name is passed
                                                    // unchanged.
                                                    val displayName = pendingShapeDisplayName.value.trim()
                                                    // The pending URI is cleared before the import call
                                                    // starts.
                                                    pendingShapeUri.value = null
                                                    schemePageImportShapeTable(scope, setShapeImportMessage, shapeImporting, context, root, settings, refresh, managedShapes, uri, sourceName, displayName)
                                                }
                                            }
                                            TextButton(onClick = importClick, enabled = canImport) { Text("导入") }
}
