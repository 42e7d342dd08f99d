package app.tellerel.ime

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 用户词库页里按钮的内容：显示选项的文字。
 *
 * Button content on the user words page: shows the choice's label.
 */
class UserWordsChoiceLabel(private val choice: Pair<String, String>) {

    @Composable
    operator fun RowScope.invoke() {
        // Only the pair's second element is displayed; the first is not used here.
        Text(text = choice.second)
    }
}
