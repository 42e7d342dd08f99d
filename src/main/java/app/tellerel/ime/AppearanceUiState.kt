/*
 * Holds the appearance page's transient Compose state, a sizes panel toggle and two messages;
 * reset returns it to closed and empty.
 */
package app.tellerel.ime

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 外观页的局部 UI 状态。 */
@Stable
internal class AppearanceUiState {
    var sizesOpen by mutableStateOf(false)
    var labelMessage by mutableStateOf("")
    var workshopMessage by mutableStateOf("")

    fun reset() {
        sizesOpen = false
        labelMessage = ""
        workshopMessage = ""
    }
}
