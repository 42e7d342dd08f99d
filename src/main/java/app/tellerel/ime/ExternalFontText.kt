/*
 * Marks each code point of a string with an external font only when that font can draw it, and
 * leaves every other code point unstyled so the system fallback renders it. load reads the
 * settings and keeps only fonts whose typeface resolves. annotate walks the text, asks choose for
 * each base code point, and lets combining marks, ZWJ and variation selectors reuse the previous
 * choice. choose and familyOf memoize into per-instance HashMaps, so an instance's cached choices
 * carry over to later annotate calls.
 */
package app.tellerel.ime

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily

/**
 * 外部字体**覆盖范围感知**混排。
 *
 * 只在**字体真有这个字形**时才把字符标到外部字体上，否则留给系统回退。
 *
 * 渲染端用 [AnnotatedString] 的 SpanStyle 覆盖局部。
 *
 * 配置没开 / 没加载出字体 → [load] 返回 null。
 */
class ExternalFontText(
    private val fonts: List<ExternalFontStore.LoadedFont>,
    private val preferSystem: Boolean,
) {
    /** 用来探针问系统「这个字能不能画出来」的 Paint。 */
    private val probe = Paint().apply { typeface = Typeface.DEFAULT }

    /** codePoint → 选中的（外部）字体，避免同一字反复探针。 */
    private val choices = HashMap<Int, ExternalFontStore.LoadedFont?>()

    /** LoadedFont.id → FontFamily。按 id 缓存避免重复取 typeface。 */
    private val families = HashMap<String, FontFamily?>()

    /**
     * getOrPut stores a null family too, so a font whose typeface fails to resolve is not resolved
     * again for the same id.
     */
    private fun familyOf(font: ExternalFontStore.LoadedFont): FontFamily? =
        families.getOrPut(font.id) {
            font.resolveTypeface()?.let { FontFamily(it) }
        }

    /**
     * 把 [text] 附上 code point 级别的 SpanStyle：只有真有字形的字片换上外部字体，
     * 其他全部空白，让 Compose 走系统 fallback 链。全无 glyph 时整段原样透传。
     */
    fun annotate(text: String): AnnotatedString {
        val ab = AnnotatedString.Builder()
        var lastLoaded: ExternalFontStore.LoadedFont? = null
        // i counts chars rather than code points, so a surrogate pair gives clen 2 and the slice
        // i..i+clen keeps it whole; for "a😀", i goes 0 → 1 → 3.
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            val clen = Character.charCount(cp)
            // 修饰符 / ZWJ / VS 归入最近一个 base 的簇，避免 emoji 被拆成多块
            val cluster = lastLoaded != null && isClusterContinuation(cp)
            // A mark that follows a system-rendered base has lastLoaded null, so it goes through
            // choose on its own.
            val loaded = if (cluster) lastLoaded else choose(cp)
            // Updated every step, so a chain of several continuation code points after an external
            // base all inherit that base's font.
            lastLoaded = loaded
            val family = loaded?.let { familyOf(it) }
            // family is null both when no font was chosen and when the chosen font has no
            // FontFamily, and both cases append plain text.
            if (family == null) {
                ab.append(text, i, i + clen)
            } else {
                // Each styled code point gets its own push and pop, so neighbouring external
                // glyphs become separate spans rather than one merged range.
                val token = ab.pushStyle(SpanStyle(fontFamily = family))
                // finally pops the style even if append throws, which keeps the builder's style
                // stack balanced.
                try { ab.append(text, i, i + clen) } finally { ab.pop(token) }
            }
            i += clen
        }
        return ab.toAnnotatedString()
    }

    private fun choose(cp: Int): ExternalFontStore.LoadedFont? {
        // 结果为 null（交给系统）也缓存
        if (choices.containsKey(cp)) return choices[cp]
        val s = String(Character.toChars(cp))
        // With preferSystem on, anything the default typeface can draw stays with the system;
        // otherwise the first font in list order that covers cp and resolves wins, so list order
        // sets priority.
        val chosen = if (preferSystem && probe.hasGlyph(s)) null
            else fonts.firstOrNull { it.coverage.supports(cp) && it.resolveTypeface() != null }
        choices[cp] = chosen
        return chosen
    }

    companion object {
        private fun isClusterContinuation(cp: Int): Boolean {
            if (cp == 0x200D) return true                       // ZWJ
            if (cp in 0xFE00..0xFE0F) return true               // VS1–VS16
            if (cp in 0xE0100..0xE01EF) return true            // VS17–VS256
            // Catches combining marks by general category, for example U+0301 combining acute
            // accent, which is NON_SPACING_MARK.
            return when (Character.getType(cp)) {
                Character.NON_SPACING_MARK.toInt(),
                Character.ENCLOSING_MARK.toInt(),
                Character.COMBINING_SPACING_MARK.toInt() -> true
                else -> false
            }
        }

        /**
         * 读设置 + 盘上字体素材。未启用 / 没有可用字体时返回 null。
         */
        fun load(context: Context): ExternalFontText? {
            val settings = Settings(context)
            // Null here tells callers to keep the default font path without building any caches.
            if (!settings.externalFontsEnabled) return null
            val fonts = ExternalFontStore(context.applicationContext).loadFonts()
                // 只保留能取出 Typeface 的字体
                .filter { it.resolveTypeface() != null }
            if (fonts.isEmpty()) return null
            return ExternalFontText(
                fonts = fonts,
                preferSystem = settings.preferSystemCandidateFont,
            )
        }
    }
}
