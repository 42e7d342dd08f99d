/*
 * Pairs an external edit file with its last-known replacement fingerprint.
 */
package app.tellerel.ime

import java.io.File

data class ExternalEditSession(
    val file: File,
    /** 输入法中最后一个已知替换的 MAQ 指纹。 */
    val baselineNormalized: String
)
