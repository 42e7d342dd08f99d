/*
 * Checks a font file's first four bytes against the accepted container tags.
 */
package app.tellerel.ime

object ExternalFontPolicy {
    /** 只接受 TrueType/OpenType 容器签名（含字体集合）；WOFF 等其他格式不能伪装成字体。 */
    fun hasSupportedSignature(bytes: ByteArray): Boolean {
        if (bytes.size < 4) return false
        // ISO_8859_1 maps each byte to one char, so tags compare as text.
        val tag = String(bytes.take(4).toByteArray(), Charsets.ISO_8859_1)
        return tag == "OTTO" || tag == "ttcf" || tag == "true" || tag == "typ1" ||
            (bytes[0] == 0.toByte() && bytes[1] == 1.toByte() &&
                bytes[2] == 0.toByte() && bytes[3] == 0.toByte())
    }
}
