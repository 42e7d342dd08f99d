package app.tellerel.ime

import java.io.ByteArrayOutputStream
import java.io.InputStream

fun InputStream.readBytesLimited(limit: Int): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    val buffer = ByteArray(8 * 1024)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // Checked before writing, so exactly limit bytes passes and one more throws.
        if (out.size() + read > limit) throw IllegalArgumentException("皮肤数据过大")
        out.write(buffer, 0, read)
    }
    return out.toByteArray()
}
