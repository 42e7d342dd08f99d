package app.tellerel.ime

import android.content.Context

object PrivacyPolicy {

    const val updatedAt = "2026.8.24"

    const val title = "关于码圈输入法与隐私的声明"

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

    private const val preferencesName = "market_privacy"
    /**
     * Acceptance is stored per statement revision, so a new key makes earlier acceptances read as
     * false and the prompt appears again.
     */
    private const val acceptedKey = "accepted_2026_08_24"

    /**
     * Reads false when nothing was stored, such as on first launch or after app data is cleared.
     */
    fun isAccepted(context: Context): Boolean =
        context
            .getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            .getBoolean(acceptedKey, false)

    /**
     * apply() makes the value visible to isAccepted at once but writes it to disk later.
     */
    fun accept(context: Context) {
        context
            .getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(acceptedKey, true)
            .apply()
    }

    /**
     * Prompts only in the offline market build, and only until accepted.
     */
    fun shouldPrompt(isMarketOffline: Boolean, accepted: Boolean): Boolean =
        isMarketOffline && !accepted
}
