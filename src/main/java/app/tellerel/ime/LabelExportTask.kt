/*
 * Writes encoded labels through LabelExportWriter and turns the Result into one page message.
 * Success names the skin; failure shows the exception message, or a fixed fallback when that
 * message is null.
 */
package app.tellerel.ime

import android.content.Context
import android.net.Uri

// Exports the skin's labels and reports the outcome on the page.
internal class LabelExportTask(
  private val context: Context,
  private val uri: Uri,
  private val encoded: String,
  private val targetSkin: String,
  private val ui: AppearanceUiState,
) {
  suspend fun start() {
    val result =
      LabelExportWriter(context = context, uri = uri, encoded = encoded)()
    setLabelMessage(
      ui,
      result.fold(
        onSuccess = {
          "已导出「${skinDisplayName(targetSkin)}」的中英文副字符。"
        },
        onFailure = { e -> "导出失败：${e.message ?: "无法写入"}" },
      ),
    )
  }
}
