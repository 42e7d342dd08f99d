/*
 * Mode-switch label that offers a return to login while registering, and otherwise offers to
 * create an account.
 */
package app.tellerel.ime

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ReturnOrCreateLabel(registering: MutableState<Boolean>) {
        Text(text = if (registering.value) "返回登录" else "创建账户")
}
