/*
 * Shows the confirmation text for switching to the chosen server, followed by an optional
 * transport warning.
 */
package app.tellerel.ime

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ServerSwitchMessage(
    private val chosen: CloudServerAddress.Server,
) {
    @Composable
    operator fun invoke() {
        Text(
            "${chosen.displaySummary}\n\n将退出当前服务器的本机登录、清除本机同步密钥和自动同步状态。不会删除本地词库或旧服务器的数据，请先保存旧服务器的恢复码。新服务器需重新登录和启用同步。${
                if (chosen.insecure) {
                    "\n\n注意：HTTP 不加密网络连接，账号密码可能被截获，仅建议可信局域网测试。"
                } else if (chosen.acceptsSelfSignedCertificate) {
                    "\n\n此为用户选择的自建 HTTPS 服务器：应用允许其自签名证书，但仍会校验证书中的 IP/域名必须与此地址一致。请只连接你信任的服务器；导入受信任证书也可正常使用。"
                } else {
                    ""
                }}"
        )
    }
}
