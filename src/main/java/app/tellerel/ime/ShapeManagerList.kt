/*
 * Renders the shape manager's schemes as a height-capped lazy column, one row per scheme with its
 * display name and Rename and Delete buttons. Rows read the shared managedShapes and
 * shapeManagerBusy states, so a reload or busy toggle elsewhere recomposes them, and click
 * handlers come from renameShapeAction and deleteShapeAction with the dialog and pending-action
 * states passed in.
 */
package app.tellerel.ime

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The list of managed schemes in the shape manager dialog. Each row has Rename /
 * Delete actions that are disabled while the manager is busy.
 *
 * The row's `onClick` lambdas are memoized per scheme via `remember(entry)`, so a
 * new action is created only when the row's scheme changes.
 */
internal class ShapeManagerList(
    private val managedShapes: MutableState<List<SchemeCatalog.Scheme>>,
    private val shapeManagerBusy: MutableState<Boolean>,
    private val showShapeManager: MutableState<Boolean>,
    private val shapeManagerRenaming: MutableState<SchemeCatalog.Scheme?>,
    private val shapeManagerDeleting: MutableState<SchemeCatalog.Scheme?>,
) {
    @Composable
    operator fun invoke() {
        // Lists taller than 420dp scroll inside the column instead of growing the dialog.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp),
            content = remember {
                {
                    // Read inside the remembered scope lambda, so the list is re-read whenever
                    // managedShapes changes.
                    val items = managedShapes.value
                    // Keying by id keeps each row's remembered handlers with its scheme across
                    // reloads; ids must be distinct, since repeated keys are rejected.
                    items(items.size, key = { index -> items[index].id }) { index ->
                        val entry = items[index]
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(entry.display, modifier = Modifier.weight(1f))
                            // Both buttons are disabled while shapeManagerBusy is true, such as
                            // during a rename's IO work.
                            val renameEnabled = !shapeManagerBusy.value
                            // Keyed on entry, so a reload yielding an unequal scheme rebuilds the
                            // handler.
                            val onRenameClick = remember(entry) {
                                renameShapeAction(entry, showShapeManager, shapeManagerRenaming)
                            }
                            TextButton(onClick = onRenameClick, enabled = renameEnabled) { renameButtonLabel() }
                            val deleteEnabled = !shapeManagerBusy.value
                            val onDeleteClick = remember(entry) {
                                deleteShapeAction(entry, showShapeManager, shapeManagerDeleting)
                            }
                            TextButton(onClick = onDeleteClick, enabled = deleteEnabled) { deleteButtonLabel() }
                        }
                    }
                }
            },
        )
    }
}
