package app.tellerel.ime

/** 按键音样式：SYSTEM 用系统按键音，其余由 KeySoundPlayer 合成。 */
enum class KeySoundStyle(val id: String, val label: String) {
    SYSTEM("system", "系统按键音"),
    CLICK("click", "清脆"),
    SOFT("soft", "柔和");

    companion object {
        val validIds: Set<String> = entries.map { it.id }.toSet()

        /** Unknown or missing ids fall back to SYSTEM. */
        fun fromId(id: String?): KeySoundStyle = entries.firstOrNull { it.id == id } ?: SYSTEM
    }
}
