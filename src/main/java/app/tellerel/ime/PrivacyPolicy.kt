/*
 * Holds the privacy statement text and a persisted acceptance flag, and shows the statement in one
 * of two dialogs. shouldPrompt combines a market-offline flag with the result of isAccepted, and
 * accept stores the flag in SharedPreferences. FirstLaunchPrivacyDialog and PrivacyStatementDialog
 * both delegate to the private PolicyDialog. PolicyDialog builds a height-capped, scrollable body
 * and decides whether tapping outside the dialog dismisses it.
 */
package app.tellerel.ime

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object PrivacyPolicy {

    const val updatedAt = "2026.8.24"

    const val title = "关于码圈输入法与隐私的声明"

    /**
     * Every part is a literal joined with +, so the whole value is one compile-time constant
     * string; the blank lines between sections come from the embedded double newlines.
     */
    const val statement =
        "更新日期：2026.8.24\n\n" +
            "码圈输入法是由李明远（码圈输入法官网，以下简称“我们”）为您提供的，" +
            "用于码圈输入法的应用。本隐私声明由我们为处理您的个人信息而制定。\n\n" +
            "我们非常重视您的个人信息和隐私保护，将会按照法律要求和业界成熟的安全标准，" +
            "为您的个人信息提供相应的安全保护措施。\n\n" +

            "1. 我们如何收集和使用您的个人信息\n\n" +

            "我们仅在有合法性基础的情形下才会使用您的个人信息。" +
            "根据适用的法律，我们可能会基于您的同意、为履行或订立您与我们的合同所必需、" +
            "履行法定义务所必需等合法性基础，使用您的个人信息。\n\n" +

            "1.1 基本功能服务和全量功能服务\n\n" +
            "我们为您提供了基本功能服务和全量功能服务，您可以前往软件设置里进行选择，" +
            "不同设备或版本其路径可能存在差异，具体以您当前使用的设备为准。" +
            "在基本功能服务下不收集个人信息，仅提供输入法、工具、效率基本功能，" +
            "不提供信息收集等其他附加功能，这可能会影响您的使用体验。\n\n" +

            "2. 管理您的个人信息\n\n" +
            "如您对您的数据主体权利有进一步要求或存在任何疑问、意见或建议，" +
            "可通过本声明中“如何联系我们”章节中所述方式与我们取得联系，" +
            "并行使您的相关权利。\n\n" +

            "3. 信息存储地点及期限\n\n" +

            "3.1 我们承诺，本软件是离线版本，不包含任何网络链接服务。\n\n" +

            "4. 如何联系我们\n\n" +
            "您可通过以下方式联系我们，并行使您的相关权利，我们会尽快回复。\n\n" +
            "邮箱：contact@imeapp.example\n\n" +
            "如果您对我们的回复不满意，特别是当个人信息处理行为损害了您的合法权益时，" +
            "您还可以通过向有管辖权的人民法院提起诉讼、向行业自律协会或政府相关管理机构投诉" +
            "等外部途径进行解决。您也可以向我们了解可能适用的相关投诉途径的信息。"

    /**
     * Opened with MODE_PRIVATE, so only this app's processes can read or write the stored
     * acceptance.
     */
    private const val preferencesName = "market_privacy"
    /**
     * Acceptance is tied to this exact key. If the key name changes, isAccepted returns false for
     * every user until they accept again, while the entry under the old key stays in the file.
     */
    private const val acceptedKey = "accepted_2026_08_24"

    /**
     * Returns false when either the preferences file or the key does not exist yet, as on a fresh
     * install, so a missing value reads as not accepted.
     */
    fun isAccepted(context: Context): Boolean =
        context
            .getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            .getBoolean(acceptedKey, false)

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so an
     * isAccepted call made right after this already returns true.
     */
    fun accept(context: Context) {
        context
            .getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(acceptedKey, true)
            .apply()
    }

    /**
     * This has no side effects. Of the four input combinations, only (true, false) returns true;
     * an online build, or a user who has already accepted, is never prompted.
     */
    fun shouldPrompt(isMarketOffline: Boolean, accepted: Boolean): Boolean =
        isMarketOffline && !accepted
}

/**
 * First-launch privacy acknowledgment.
 */
@Composable
fun FirstLaunchPrivacyDialog(onAccept: () -> Unit, onDecline: () -> Unit) {
    // requireChoice is true, so tapping outside or pressing back does nothing and the user must
    // press one of the two buttons.
    PolicyDialog(
        introduction = PRIVACY_INTRO,
        confirmLabel = "同意并继续",
        onConfirm = onAccept,
        dismissLabel = "不同意并退出",
        onDismiss = onDecline,
        requireChoice = true,
    )
}

/** Shows the privacy statement with a single close button. */
@Composable
fun PrivacyStatementDialog(onClose: () -> Unit) {
    // With a null dismissLabel there is no second button. onDismiss is still onClose and
    // requireChoice is false, so tapping outside closes the dialog the same way the button does.
    PolicyDialog(
        introduction = null,
        confirmLabel = "关闭",
        onConfirm = onClose,
        dismissLabel = null,
        onDismiss = onClose,
        requireChoice = false,
    )
}

/**
 * This is placed ahead of the statement only in the first-launch dialog, because the statement
 * dialog passes a null introduction.
 */
private const val PRIVACY_INTRO =
    "首次使用前，请阅读以下隐私声明。应用市场离线版不申请联网权限。"

/**
 * Shared privacy dialog. When [requireChoice] is set, tapping outside the dialog does not dismiss it.
 */
@Composable
private fun PolicyDialog(
    introduction: String?,
    confirmLabel: String,
    onConfirm: () -> Unit,
    dismissLabel: String?,
    onDismiss: () -> Unit,
    requireChoice: Boolean,
) {
    // When requireChoice is set, the dismiss request is swallowed, so the dialog stays open until
    // a button callback removes it.
    AlertDialog(
        onDismissRequest = { if (!requireChoice) onDismiss() },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel) } },
        dismissButton = dismissLabel?.let { dismissText -> { TextButton(onClick = onDismiss) { Text(dismissText) } } },
        title = { Text("隐私声明") },
        text = {
            Column(Modifier
                .heightIn(max = 460.dp)
                .verticalScroll(rememberScrollState())) {
                // The body is rebuilt on each recomposition: first the optional introduction, then
                // the fixed paragraphs appended in a fixed order.
                Text(buildString {
                    // The introduction gets its own blank line before the statement. When it is
                    // null, the text starts directly with the first fixed paragraph.
                    if (introduction != null) append(introduction).append("\n\n")
                    // Each appended paragraph except the last ends with two newlines, which keeps
                    // the sections visually separated within one Text.
                    append("\u66f4\u65b0\u65e5\u671f\uff1a2026.8.24\n\n")
                    append("\u7801\u5708\u8f93\u5165\u6cd5\u662f\u7531\u5f20\u4e09\uff08\u7801\u5708\u8f93\u5165\u6cd5\u5b98\u7f51\uff0c\u4ee5\u4e0b\u7b80\u79f0\u201c\u6211\u4eec\u201d\uff09\u4e3a\u60a8\u63d0\u4f9b\u7684\uff0c\u7528\u4e8e\u7801\u5708\u8f93\u5165\u6cd5\u7684\u5e94\u7528\u3002\u672c\u9690\u79c1\u58f0\u660e\u7531\u6211\u4eec\u4e3a\u5904\u7406\u60a8\u7684\u4e2a\u4eba\u4fe1\u606f\u800c\u5236\u5b9a\u3002\n\n")
                    append("\u6211\u4eec\u975e\u5e38\u91cd\u89c6\u60a8\u7684\u4e2a\u4eba\u4fe1\u606f\u548c\u9690\u79c1\u4fdd\u62a4\uff0c\u5c06\u4f1a\u6309\u7167\u6cd5\u5f8b\u8981\u6c42\u548c\u4e1a\u754c\u6210\u719f\u7684\u5b89\u5168\u6807\u51c6\uff0c\u4e3a\u60a8\u7684\u4e2a\u4eba\u4fe1\u606f\u63d0\u4f9b\u76f8\u5e94\u7684\u5b89\u5168\u4fdd\u62a4\u63aa\u65bd\u3002\n\n")
                    append("1. \u6211\u4eec\u5982\u4f55\u6536\u96c6\u548c\u4f7f\u7528\u60a8\u7684\u4e2a\u4eba\u4fe1\u606f\n\n")
                    append("\u6211\u4eec\u4ec5\u5728\u6709\u5408\u6cd5\u6027\u57fa\u7840\u7684\u60c5\u5f62\u4e0b\u624d\u4f1a\u4f7f\u7528\u60a8\u7684\u4e2a\u4eba\u4fe1\u606f\u3002\u6839\u636e\u9002\u7528\u7684\u6cd5\u5f8b\uff0c\u6211\u4eec\u53ef\u80fd\u4f1a\u57fa\u4e8e\u60a8\u7684\u540c\u610f\u3001\u4e3a\u5c65\u884c\u6216\u8ba2\u7acb\u60a8\u4e0e\u6211\u4eec\u7684\u5408\u540c\u6240\u5fc5\u9700\u3001\u5c65\u884c\u6cd5\u5b9a\u4e49\u52a1\u6240\u5fc5\u9700\u7b49\u5408\u6cd5\u6027\u57fa\u7840\uff0c\u4f7f\u7528\u60a8\u7684\u4e2a\u4eba\u4fe1\u606f\u3002\n\n")
                    append("1.1 \u57fa\u672c\u529f\u80fd\u670d\u52a1\u548c\u5168\u91cf\u529f\u80fd\u670d\u52a1\n\n")
                    append("\u6211\u4eec\u4e3a\u60a8\u63d0\u4f9b\u4e86\u57fa\u672c\u529f\u80fd\u670d\u52a1\u548c\u5168\u91cf\u529f\u80fd\u670d\u52a1\uff0c\u60a8\u53ef\u4ee5\u524d\u5f80\u8f6f\u4ef6\u8bbe\u7f6e\u91cc\u8fdb\u884c\u9009\u62e9\uff0c\u4e0d\u540c\u8bbe\u5907\u6216\u7248\u672c\u5176\u8def\u5f84\u53ef\u80fd\u5b58\u5728\u5dee\u5f02\uff0c\u5177\u4f53\u4ee5\u60a8\u5f53\u524d\u4f7f\u7528\u7684\u8bbe\u5907\u4e3a\u51c6\u3002\u5728\u57fa\u672c\u529f\u80fd\u670d\u52a1\u4e0b\u4e0d\u6536\u96c6\u4e2a\u4eba\u4fe1\u606f\uff0c\u4ec5\u63d0\u4f9b\u8f93\u5165\u6cd5\u3001\u5de5\u5177\u3001\u6548\u7387\u57fa\u672c\u529f\u80fd\uff0c\u4e0d\u63d0\u4f9b\u4fe1\u606f\u6536\u96c6\u7b49\u5176\u4ed6\u9644\u52a0\u529f\u80fd\uff0c\u8fd9\u53ef\u80fd\u4f1a\u5f71\u54cd\u60a8\u7684\u4f7f\u7528\u4f53\u9a8c\u3002\n\n")
                    append("2. \u7ba1\u7406\u60a8\u7684\u4e2a\u4eba\u4fe1\u606f\n\n")
                    append("\u5982\u60a8\u5bf9\u60a8\u7684\u6570\u636e\u4e3b\u4f53\u6743\u5229\u6709\u8fdb\u4e00\u6b65\u8981\u6c42\u6216\u5b58\u5728\u4efb\u4f55\u7591\u95ee\u3001\u610f\u89c1\u6216\u5efa\u8bae\uff0c\u53ef\u901a\u8fc7\u672c\u58f0\u660e\u4e2d\u201c\u5982\u4f55\u8054\u7cfb\u6211\u4eec\u201d\u7ae0\u8282\u4e2d\u6240\u8ff0\u65b9\u5f0f\u4e0e\u6211\u4eec\u53d6\u5f97\u8054\u7cfb\uff0c\u5e76\u884c\u4f7f\u60a8\u7684\u76f8\u5173\u6743\u5229\u3002\n\n")
                    append("3. \u4fe1\u606f\u5b58\u50a8\u5730\u70b9\u53ca\u671f\u9650\n\n")
                    append("3.1 \u6211\u4eec\u627f\u8bfa\uff0c\u672c\u8f6f\u4ef6\u662f\u79bb\u7ebf\u7248\u672c\uff0c\u4e0d\u5305\u542b\u4efb\u4f55\u7f51\u7edc\u94fe\u63a5\u670d\u52a1\u3002\n\n")
                    append("4. \u5982\u4f55\u8054\u7cfb\u6211\u4eec\n\n")
                    append("\u60a8\u53ef\u901a\u8fc7\u4ee5\u4e0b\u65b9\u5f0f\u8054\u7cfb\u6211\u4eec\uff0c\u5e76\u884c\u4f7f\u60a8\u7684\u76f8\u5173\u6743\u5229\uff0c\u6211\u4eec\u4f1a\u5c3d\u5feb\u56de\u590d\u3002\n\n")
                    append("\u90ae\u7bb1\uff1aprivacy@ime.example\n\n")
                    // This last paragraph has no trailing newline, so there is no empty space at
                    // the bottom of the scroll area.
                    append("\u5982\u679c\u60a8\u5bf9\u6211\u4eec\u7684\u56de\u590d\u4e0d\u6ee1\u610f\uff0c\u7279\u522b\u662f\u5f53\u4e2a\u4eba\u4fe1\u606f\u5904\u7406\u884c\u4e3a\u635f\u5bb3\u4e86\u60a8\u7684\u5408\u6cd5\u6743\u76ca\u65f6\uff0c\u60a8\u8fd8\u53ef\u4ee5\u901a\u8fc7\u5411\u6709\u7ba1\u8f96\u6743\u7684\u4eba\u6c11\u6cd5\u9662\u63d0\u8d77\u8bc9\u8bbc\u3001\u5411\u884c\u4e1a\u81ea\u5f8b\u534f\u4f1a\u6216\u653f\u5e9c\u76f8\u5173\u7ba1\u7406\u673a\u6784\u6295\u8bc9\u7b49\u5916\u90e8\u9014\u5f84\u8fdb\u884c\u89e3\u51b3\u3002\u60a8\u4e5f\u53ef\u4ee5\u5411\u6211\u4eec\u4e86\u89e3\u53ef\u80fd\u9002\u7528\u7684\u76f8\u5173\u6295\u8bc9\u9014\u5f84\u7684\u4fe1\u606f\u3002")
                })
            }
        },
    )
}
