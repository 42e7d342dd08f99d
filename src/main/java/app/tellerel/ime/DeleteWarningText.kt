/*
 * Builds the text shown before a server is deleted: the server summary, a note that only the local
 * configuration is removed, and an extra warning when that server is active.
 */
package app.tellerel.ime

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.tellerel.ime.CloudServerAddress.Server

@Composable
internal fun DeleteWarningText(chosen: Server, server: MutableState<Server>) {
        Text(text = 
            chosen.displaySummary + 
                "\n\n只删除手机保存的服务器配置，不删除服务器上的账号或词库。" +
         if (chosen.api == server.value.api) "\n当前正在使用该服务器，删除后将退出本机登录并恢复码圈官网默认。请先保存同步恢复码。" else "")
}
