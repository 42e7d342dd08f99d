/*
 * Import label that shows a loading message while importingFonts is true and otherwise asks the
 * user to pick one or more files from the phone.
 */
package app.tellerel.ime

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.AppearancePageImportLabel(importingFonts: MutableState<Boolean>) {
    Text(if (importingFonts.value) "正在载入…" else "从手机文件载入（可多选）")
}
