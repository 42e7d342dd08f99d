/*
 * Button label that shows the register or the login text, depending on whether registering mode is
 * on.
 */
package app.tellerel.ime

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.RegisterLoginLabel(registering: MutableState<Boolean>) {
        Text(text = if (registering.value) "注册" else "登录")
}
