/*
 * Label text for editing secondary characters, naming the English ones when english is true and
 * the Chinese ones otherwise.
 */
package app.tellerel.ime

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.AppearancePageEditLabel(english: Boolean) {
    Text(if (english) "编辑英文副字符" else "编辑中文副字符")
}
