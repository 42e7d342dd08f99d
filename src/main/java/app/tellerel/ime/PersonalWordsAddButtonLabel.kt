/*
 * Builds the add button's content, whose text follows the adding flag that personalWordsAdd sets.
 */
package app.tellerel.ime

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal fun personalWordsAddButtonLabel(
    adding: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    Text(if (adding.value) "正在添加…" else "添加到个人词库")
}
