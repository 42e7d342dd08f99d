/*
 * Lists the settings pages with Chinese titles and summaries in display order, where listedOnHome
 * marks pages reached other than from the home list.
 */
package app.tellerel.ime

enum class Page(val title: String, val summary: String, val listedOnHome: Boolean = true) {
    Scheme("输入方案", "形码码表、拼音方案与三点菜单收藏"),
    Shape("形码设置", "检字范围、自动上屏、词序与后续编码提示"),
    Pinyin("拼音设置", "双拼辅助码、简拼、音节分隔与还原显示"),
    Keyboard("键盘布局", "26 键 / 九宫格、副字符手势与默认收起"),
    Candidates("候选设置", "分别设置拼音、形码的候选数与编码位置"),
    Appearance("主题外观", "皮肤、候选颜色与尺寸、外挂字体"),
    SkinImport("导入皮肤文件", "从本机导入工坊 .mqtheme 皮肤，无需登录", listedOnHome = false),
    Feedback("按键反馈", "按键音、震动、弹出预览与长按连删速度"),
    Lexicon("学习与造词", "自动造词、调频阈值、本地 AI 整句、最新词源"),
    UserWords("词库管理", "看自造词、搜索、删除；拼音与形码各一份"),
    Supplemental("附加词库", "英文与 IT 词库、候选后置"),
    Online("形码扩展", "官网版在线下载；应用市场版随包离线安装"),
    Account("账户与同步", "登录码圈账户、端到端加密同步个人词库"),
    Advanced("高级设置", "改变键盘按键含义的几项，默认都不启用"),
    AdvancedEdit("高级编辑", "全屏编辑高级配置，支持外部编辑器与导入导出", listedOnHome = false),
    Backup("备份与恢复", "导出或导入设置与个人词库"),
    About("关于", "版本与重置"),
    Debug("调试", "核心与数据根状态、输入自检");

    companion object {
        /**
         * Only Debug is removed, so SkinImport and AdvancedEdit remain in the result even though
         * their listedOnHome is false.
         */
        fun visiblePages(): List<Page> = entries.filterNot { it == Debug }
    }
}
