/*
 * Shows the AI prompts loaded from AiPolish as a list, and opens an editor dialog either for the
 * tapped row or for a blank new prompt. AiPromptSettings owns the list, the selection and the
 * status message. The editor reports back through onDismiss or onDone. onDone stores the message,
 * closes the dialog and reloads the list. An empty id marks a new prompt, and the id "default"
 * marks the one prompt whose name cannot be edited and which cannot be deleted. Save and delete
 * run inside runCatching, so a thrown error shows as red text in the dialog.
 */
package app.tellerel.ime

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun AiPromptSettings() {
    val context = LocalContext.current
    // If the first load throws, the list starts empty, so the section still renders.
    var prompts by remember { mutableStateOf(runCatching { AiPolish.prompts(context) }.getOrDefault(emptyList())) }
    // A non-null value keeps the editor dialog open; setting it back to null closes it.
    var selected by remember { mutableStateOf<AiPolish.Prompt?>(null) }
    var message by remember { mutableStateOf("") }
    // Keeps the current list when loading fails.
    fun reload() { prompts = runCatching { AiPolish.prompts(context) }.getOrElse { prompts } }

    HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))
    Text("提示词", style = MaterialTheme.typography.titleSmall)
    Text("长按回车键选用。默认有 AI 润色和 AI 问答，其余可自己添加。", style = MaterialTheme.typography.bodySmall)
    prompts.forEach { prompt ->
        Row(
            modifier = Modifier.fillMaxWidth().clickable { selected = prompt }.padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(prompt.name + if (prompt.id == "default") "（默认）" else "")
                // The preview is the first non-blank line, so an empty or all-blank prompt shows
                // an empty string.
                val firstLine = prompt.prompt.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty()
                Text(firstLine, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        HorizontalDivider()
    }
    // The add button shows only while fewer than eight non-default prompts exist. For example, the
    // default plus eight others counts as 8 and hides it.
    if (prompts.count { it.id != "default" } < 8) {
        // The empty id tells the editor it is creating, and it later passes a null id to
        // savePrompt.
        TextButton(onClick = { selected = AiPolish.Prompt("", "", "", false) }) { Text("新增提示词") }
    }
    if (message.isNotEmpty()) Text(message, style = MaterialTheme.typography.bodySmall)

    // Reload runs after the dialog closes, so the list picks up the saved or deleted prompt.
    selected?.let { prompt ->
        AiPromptEditor(
            prompt,
            onDismiss = { selected = null },
            onDone = {
                message = it
                selected = null
                reload()
            }
        )
    }
}

@Composable
private fun AiPromptEditor(prompt: AiPolish.Prompt, onDismiss: () -> Unit, onDone: (String) -> Unit) {
    val context = LocalContext.current
    val creating = prompt.id.isEmpty()
    val defaultPrompt = prompt.id == "default"
    // Keying remember on the prompt resets the edit fields whenever a different prompt is opened.
    var name by remember(prompt) { mutableStateOf(prompt.name) }
    var text by remember(prompt) { mutableStateOf(prompt.prompt) }
    var error by remember(prompt) { mutableStateOf("") }
    var pendingDelete by remember(prompt) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (creating) "新增提示词" else prompt.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The default prompt has no name field, so its name is never changed here.
                if (!defaultPrompt) OutlinedTextField(name, { name = it.take(40) }, singleLine = true, label = { Text("名称") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it.take(4000) },
                    minLines = 6,
                    maxLines = 12,
                    label = { Text("提示词") },
                    modifier = Modifier.fillMaxWidth()
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Restore refills the fields from the builtin copy, keeping the name for the
                    // default prompt. Nothing is stored until Save is pressed.
                    if (prompt.builtin) TextButton({ AiPolish.builtinPrompt(prompt.id)?.let { text = it.prompt; if (!defaultPrompt) name = it.name } }) { Text("恢复") }
                    if (!creating && !defaultPrompt) TextButton({ pendingDelete = true }) { Text("删除") }
                }
                // Deletion takes two taps: the first sets pendingDelete, and this confirm button
                // does the delete.
                if (pendingDelete) {
                    Text("删除「${prompt.name}」？", style = MaterialTheme.typography.bodySmall)
                    TextButton({
                        runCatching { AiPolish.deletePrompt(context, prompt.id) }
                            .onSuccess { onDone("已删除「${prompt.name}」") }
                            .onFailure { error = it.message ?: "删除失败" }
                    }) { Text("确认删除") }
                }
                if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            TextButton({
                // The status message shows the trimmed name, or the unchanged name for the default
                // prompt.
                runCatching { AiPolish.savePrompt(context, prompt.id.ifEmpty { null }, name, text) }
                    .onSuccess { onDone("已保存「${if (defaultPrompt) prompt.name else name.trim()}」") }
                    .onFailure { error = it.message ?: "保存失败" }
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onDismiss) { Text("取消") } }
    )
}
