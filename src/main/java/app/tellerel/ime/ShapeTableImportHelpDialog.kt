/*
 * Shows the import help as an alert dialog. Each section from ShapeTableImportHelp becomes a
 * title, a body and, when present, a selectable monospace sample, stacked in a scrolling column
 * capped at 560 dp. The confirm button and any outside dismissal both call onDismiss, so the
 * caller decides whether the dialog stays visible.
 */
package app.tellerel.ime

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/** Walks users through preparing and importing external shape tables. */
@Composable
fun ShapeTableImportHelpDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("知道了") }
        },
        title = { Text("码表导入教程") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Sections render in list order, each in its own column with 6 dp spacing, which
                // is tighter than the 16 dp gap between sections.
                ShapeTableImportHelp.getSections().forEach { section ->
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(section.title, style = MaterialTheme.typography.titleSmall)
                        Text(section.body, style = MaterialTheme.typography.bodySmall)
                        // Leaves this section's column early, so a blank example draws no empty
                        // surface; return@Column works because Column's content lambda is inline.
                        if (section.example.isBlank()) return@Column
                        Surface(
                            color = MaterialTheme.colorScheme.surfaceContainer,
                            shape = MaterialTheme.shapes.small,
                            tonalElevation = 1.dp,
                        ) {
                            // SelectionContainer lets the user select and copy the sample text,
                            // and the monospace font shows it in fixed-width characters.
                            SelectionContainer {
                                Text(
                                    section.example,
                                    style = MaterialTheme.typography.bodySmall,
                                    fontFamily = FontFamily.Monospace,
                                    modifier = Modifier.padding(12.dp),
                                )
                            }
                        }
                    }
                }
            }
        },
    )
}
