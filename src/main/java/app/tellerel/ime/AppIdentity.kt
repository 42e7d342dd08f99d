/*
 * Holds the app's public name, site and filing number as constants. aboutText joins them with the
 * package, version and author into newline-separated lines, showing 未知 for an empty version.
 */
package app.tellerel.ime

/** 应用对外公开的名称、官网与备案信息。 */
object AppIdentity {
    const val appName = "码圈输入法"  // APP 名称
    const val website = "ime-site.example"  // 官网
    const val appFilingNumber = "浙ICP备2026084339号-2A"  // APP备案号

    /** 关于页内容。 */
    fun aboutText(packageName: String, versionName: String, author: String): String =
        "程序名称：$appName\n" +
            "包名：$packageName\n" +
            "软件版本：${versionName.ifEmpty { "未知" }}\n" +
            "作者：$author\n" +
            "官网：$website\n" +
            "APP备案号：$appFilingNumber"
}
