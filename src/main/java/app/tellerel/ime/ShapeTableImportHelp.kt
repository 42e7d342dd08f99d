/*
 * Holds the fixed help content for importing shape code tables as an ordered list of titled
 * sections. The help dialog reads the list through getSections, and two of the sections attach
 * sample file text that is shown verbatim.
 */
package app.tellerel.ime

object ShapeTableImportHelp {
    /**
     * Returns the same shared list on every call, and its order is the display order.
     */
    fun getSections(): List<Section> = sections

    /**
     * The example field defaults to empty, which the dialog treats as having no sample block.
     */
    data class Section(
        val title: String,
        val body: String,
        val example: String = ""
    )

    /**
     * Sample sectioned text table: a header section, then entry rows of code, text and weight
     * separated by real tab characters, in the order the matching section describes.
     */
    const val BINGLING_EXAMPLE =
        "[CODETABLEHEADER]\n" +
            "Name=导入示例\n" +
            "CodeLength=4\n" +
            "CodeCharacters=abcdefghijklmnopqrstuvwxyz\n" +
            "[CODETABLE]\n" +
            "wqiy\t你\t100\n" +
            "vbg\t好\t90\n" +
            "wqvb\t你好\t80"

    /**
     * Sample YAML dictionary: a header between --- and ..., then tab-separated rows ordered text,
     * code and weight, as its columns list declares.
     */
    const val RIME_EXAMPLE =
        "---\n" +
            "name: import_example\n" +
            "version: \"1.0\"\n" +
            "sort: original\n" +
            "columns:\n" +
            "  - text\n" +
            "  - code\n" +
            "  - weight\n" +
            "...\n" +
            "你\twqiy\t100\n" +
            "好\tvbg\t90\n" +
            "你好\twqvb\t80"

    /**
     * The sections cover import steps, the binary .mb format, the two text formats, saving tips,
     * the scope of dictionary import and troubleshooting. Only the two text-format sections set an
     * example.
     */
    private val sections = listOf(
        Section(
            title = "怎么导入",
            body =
                "1. 先把码表保存到手机的“下载”或“文档”。压缩包先解压，选择里面的码表文件，不要选文件夹或安装程序。\n" +
                "2. 返回“输入方案”，点“导入码表”，在系统文件选择器里选文件。\n" +
                "3. 确认或修改码表名称，再点“导入”。名称只是列表里的显示名，不改变编码。\n" +
                "4. 成功后会自动设为当前形码。返回输入框，重新弹出键盘即可使用。\n" +
                "5. 以后可在“形码码表”切换，在“管理已导入码表”改名或删除。删除前请保留原文件。",
        ),
        Section(
            title = "① 极点二进制码表 · .mb",
            body =
                "选择极点五笔格式的 .mb 文件，程序会校验内容。它是二进制文件，不能把普通文本、其他输入法的二进制文件或压缩包改成 .mb 来导入。没有 .mb 时，可使用下面两种文本格式。",
        ),
        Section(
            title = "② 冰凌文本码表 · .txt",
            body =
                "须包含 [CODETABLEHEADER] 和 [CODETABLE] 两段。词条行顺序是“编码 → 文字 → 词频”，各列用真正的 Tab 分隔，词频可省略。推荐 UTF-8；UTF-16 文件须带 BOM。下面是最小示例：",
            example = BINGLING_EXAMPLE,
        ),
        Section(
            title = "③ Rime 静态词典 · .dict.yaml",
            body =
                "选择带 --- 与 ... 词典头的 .dict.yaml 文件，不是 .schema.yaml。默认词条行顺序是“文字 → 编码 → 词频”，各列用真正的 Tab 分隔。示例列出 columns，sort: original 表示保留原词序：",
            example = RIME_EXAMPLE,
        ),
        Section(
            title = "文本示例怎么保存",
            body =
                "示例的词条列之间是 Tab，不是连续空格，也不要输入字面量“\\t”。编辑时保留文件扩展名；CodeLength=4 是示例，其他方案应填写自己的真实码长。不要用聊天截图、Word、Excel 或 PDF 代替码表文本。",
        ),
        Section(
            title = "Rime 方案与码表不是一回事",
            body =
                "此入口只导入静态词典，不运行完整 Rime 方案中的拼写运算或 Lua。若通过 import_tables 引用其他文件，需先合并为包含全部词条的静态词典；只选择空的主词典不能自动带入整个文件夹。",
        ),
        Section(
            title = "导入失败或打不出字怎么办",
            body =
                "先看导入结果的具体原因，检查格式、文本编码与 Tab 分列。文件看不到时，确认已下载到本机并解压，再从系统选择器的“下载”或“文档”进入。\n" +
                "导入后确认当前选中这张形码表，并切回形码输入。“导入码表”不是个人词库导入，也不是自定义双拼“导入方案”。格式有问题可用官网 TelleRelTableTool 检查后再试。",
        ),
    )
}
