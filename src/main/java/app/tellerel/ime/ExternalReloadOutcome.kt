package app.tellerel.ime

/**
 * 重载结果的结构化原因，由调用方自行映射到用户可见的字符串。
 */
enum class ExternalReloadOutcome {
    /** 内容变了，新文本已就位供调用方消费。 */
    CHANGED,
    /** 内容与当前缓存相同。 */
    UNCHANGED,
    /** 文件不存在或读不下来。 */
    MISSING,
    /** 文件超出大小上限。 */
    TOO_LARGE,
    /** 文件内容不是有效的码表文本。 */
    INVALID_TEXT,
}
