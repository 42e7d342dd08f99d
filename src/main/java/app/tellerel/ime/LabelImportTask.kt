/*
 * Reads and decodes a label file through LabelImportReader. On success it stores the labels for
 * the target skin, sets a message and calls refresh; on failure it only sets an error message.
 */
package app.tellerel.ime

import android.content.Context
import android.net.Uri

// Applies the imported labels to the skin once the file is read, then reports the outcome.
internal class LabelImportTask(
  private val context: Context,
  private val uri: Uri,
  private val settings: Settings,
  private val targetSkin: String,
  private val refresh: () -> Unit,
  private val ui: AppearanceUiState,
) {
  suspend fun start() {
    val result = LabelImportReader(context = context, uri = uri)()
    if (result.isSuccess) {
      val labels = result.getOrThrow()
      settings.importSecondaryLabels(labels, targetSkin)
      setLabelMessage(
        ui,
        if (labels.english == null) {
          "已导入「${skinDisplayName(targetSkin)}」的中文副字符（旧版文件），英文保持不变。"
        } else {
          "已导入「${skinDisplayName(targetSkin)}」的中英文副字符。"
        },
      )
      // Runs only after settings hold the new labels.
      refresh()
    }
    // A Result is either success or failure, so each call sets exactly one message.
    result.exceptionOrNull()?.let { e ->
      setLabelMessage(
        ui,
        "导入失败：${e.message ?: "文件无效"}",
      )
    }
  }
}
