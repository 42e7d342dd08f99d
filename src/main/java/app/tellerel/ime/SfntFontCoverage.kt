/*
 * Reads an SFNT font file, or the first font of a TrueType collection, and records which Unicode
 * code points its cmap table maps to a non-zero glyph. fromFile walks the table directory, loads
 * the cmap bytes and hands them to fromCmapTable. fromCmapTable sends format 4 subtables into a
 * 65,536-bit BMP bitmap, and format 12 and 13 subtables into that bitmap plus a list of
 * supplementary ranges. It then sorts and merges the ranges into a flat start/end array, so
 * supports needs one bit test for BMP queries and a binary search for the rest. Read errors and
 * malformed tables yield null rather than an exception.
 */
package app.tellerel.ime

import java.io.File
import java.io.RandomAccessFile

/**
 * bmp holds 1024 longs, one bit per BMP code point (word cp ushr 6, bit cp and 63).
 * supplementaryRanges alternates inclusive starts and ends, sorted and with no overlapping or
 * touching pairs.
 */
class SfntFontCoverage private constructor(
    private val bmp: LongArray,
    private val supplementaryRanges: IntArray
) {
    fun supports(codePoint: Int): Boolean {
        if (codePoint !in 0..0x10FFFF) return false
        if (codePoint <= 0xFFFF) {
            // For U+4E2D (20013), the word is 20013 ushr 6 = 312 and the bit is 20013 and 63 = 45.
            return (bmp[codePoint ushr 6] and (1L shl (codePoint and 63))) != 0L
        }
        // This binary search runs over size / 2 start/end pairs. With pairs [0x1F300,0x1F5FF] and
        // [0x20000,0x2A6DF], the query 0x1F600 goes middle 0, above the end, so low = 1. Then
        // middle 1, below the start, so high = 0, and the loop ends returning false.
        var low = 0
        var high = supplementaryRanges.size / 2 - 1
        while (low <= high) {
            val middle = (low + high) ushr 1
            val start = supplementaryRanges[middle * 2]
            val end = supplementaryRanges[middle * 2 + 1]
            when {
                codePoint < start -> high = middle - 1
                codePoint > end -> low = middle + 1
                else -> return true
            }
        }
        return false
    }

    companion object {
        /**
         * This caps the bytes loaded into memory at 32 MiB, which also keeps the toInt conversion
         * of cmapLength exact.
         */
        private const val MAX_CMAP_BYTES = 32 * 1024 * 1024

        /**
         * runCatching turns I/O errors and failed require or error calls into a null result.
         */
        fun fromFile(file: File): SfntFontCoverage? = runCatching {
            RandomAccessFile(file, "r").use { raf ->
                val firstTag = readTag(raf, 0L)
                // A collection header is the tag, a 4-byte version at 4, the font count at 8, then
                // the first font's offset, which is the one read here.
                val sfntOffset = if (firstTag == "ttcf") {
                    raf.seek(8L)
                    require(readUnsignedInt(raf) > 0L) { "TTC 不含字体" }
                    readUnsignedInt(raf)
                } else {
                    0L
                }
                // numTables sits at offset 4 of the font header. The 6 skipped bytes are
                // searchRange, entrySelector and rangeShift, and the table records follow.
                raf.seek(sfntOffset + 4L)
                val tableCount = raf.readUnsignedShort()
                raf.skipBytes(6)
                var cmapOffset = -1L
                var cmapLength = 0L
                repeat(tableCount) {
                    // Each 16-byte record is tag, checksum (skipped), offset and length. If
                    // several records are tagged cmap, the last one wins.
                    val tag = readTag(raf, raf.filePointer)
                    raf.skipBytes(4)
                    val offset = readUnsignedInt(raf)
                    val length = readUnsignedInt(raf)
                    if (tag == "cmap") {
                        cmapOffset = offset
                        cmapLength = length
                    }
                }
                require(cmapOffset >= 0L && cmapLength in 4..MAX_CMAP_BYTES.toLong()) { "字体没有可读的 cmap" }
                require(cmapOffset + cmapLength <= raf.length()) { "cmap 越界" }
                val cmap = ByteArray(cmapLength.toInt())
                raf.seek(cmapOffset)
                raf.readFully(cmap)
                fromCmapTable(cmap) ?: error("字体 cmap 不含 Unicode 字形")
            }
        }.getOrNull()

        /**
         * The cmap header has numTables at 2 and 8-byte encoding records from 4, with each
         * subtable offset in the record's last 4 bytes. Platform and encoding IDs are ignored, so
         * every format 4, 12 or 13 subtable adds to the same coverage.
         */
        internal fun fromCmapTable(bytes: ByteArray): SfntFontCoverage? {
            if (bytes.size < 4) return null
            val subtableCount = u16(bytes, 2)?.takeIf { it * 8 + 4 <= bytes.size } ?: return null
            val bitmap = LongArray(1024)
            val supplementary = mutableListOf<IntRange>()
            // This flag is set only when some subtable mapped at least one code point; offsets
            // that point outside the bytes fall through the when.
            var anyRequiredTableParsed = false
            repeat(subtableCount) { index ->
                val offset = u32(bytes, 8 + index * 8)
                    ?.takeIf { it <= Int.MAX_VALUE }
                    ?.toInt()
                    ?: return@repeat
                when (u16(bytes, offset)) {
                    4 -> if (parseFormat4(bytes, offset, bitmap)) anyRequiredTableParsed = true
                    12, 13 -> {
                        // The `!!` cannot fail, because the when already matched a non-null format
                        // here.
                        if (parseFormat12Or13(bytes, offset, u16(bytes, offset)!!, bitmap, supplementary)) {
                            anyRequiredTableParsed = true
                        }
                    }
                }
            }
            if (!anyRequiredTableParsed) return null
            // The fold merges overlapping or adjacent ranges. For example, 0x20000..0x20010,
            // 0x1F300..0x1F3FF and 0x20011..0x20020 sort, and the third merges into the first,
            // giving [0x1F300, 0x1F3FF, 0x20000, 0x20020].
            val ranges = supplementary
                .sortedBy { it.first }
                .fold(mutableListOf<IntRange>()) { merged, range ->
                    val previous = merged.lastOrNull()
                    if (previous != null && range.first <= previous.last + 1) {
                        merged[merged.lastIndex] = previous.first..maxOf(previous.last, range.last)
                    } else {
                        merged += range
                    }
                    merged
                }
                .flatMap { listOf(it.first, it.last) }
                .toIntArray()
            return SfntFontCoverage(bitmap, ranges)
        }

        /**
         * In format 4, length is at +2 and segCountX2 at +6. endCode starts at +14, and a 2-byte
         * pad precedes startCode, followed by idDelta and idRangeOffset. Together they must fit
         * inside the declared length.
         */
        private fun parseFormat4(bytes: ByteArray, offset: Int, bmp: LongArray): Boolean {
            val length = u16(bytes, offset + 2)?.takeIf { it >= 16 && offset + it <= bytes.size } ?: return false
            val segmentCount = u16(bytes, offset + 6)?.div(2)?.takeIf { it > 0 } ?: return false
            val endOffset = offset + 14
            val startOffset = endOffset + segmentCount * 2 + 2
            val deltaOffset = startOffset + segmentCount * 2
            val rangeOffset = deltaOffset + segmentCount * 2
            if (rangeOffset + segmentCount * 2 > offset + length) return false
            var parsedAny = false
            repeat(segmentCount) { index ->
                val rangeOffsetValue = u16(bytes, rangeOffset + index * 2) ?: return@repeat
                val end = u16(bytes, endOffset + index * 2) ?: return@repeat
                val start = u16(bytes, startOffset + index * 2) ?: return@repeat
                val delta = u16(bytes, deltaOffset + index * 2) ?: return@repeat
                if (start > end) return@repeat
                // 0xFFFF is the terminating segment's sentinel, not a real character
                val safeEnd = minOf(end, 0xFFFE)
                for (codePoint in start..safeEnd) {
                    // With no range offset, the glyph is cp + delta modulo 65536. For example,
                    // 0x41 + 0xFFE3 gives 0x10024, and masking leaves glyph 0x24.
                    val glyph = if (rangeOffsetValue == 0) {
                        (codePoint + delta) and 0xFFFF
                    } else {
                        // A range offset is measured from the address of the segment's own
                        // idRangeOffset entry. An unreadable index counts as glyph 0, which means
                        // the code point is missing.
                        val glyphIndexOffset = rangeOffset + index * 2 + rangeOffsetValue + (codePoint - start) * 2
                        val glyphIndex = u16(bytes, glyphIndexOffset) ?: 0
                        if (glyphIndex == 0) 0 else (glyphIndex + delta) and 0xFFFF
                    }
                    if (glyph != 0) {
                        bmp[codePoint ushr 6] = bmp[codePoint ushr 6] or (1L shl (codePoint and 63))
                        parsedAny = true
                    }
                }
            }
            return parsedAny
        }

        private fun parseFormat12Or13(
            bytes: ByteArray,
            offset: Int,
            format: Int,
            bmp: LongArray,
            ranges: MutableList<IntRange>
        ): Boolean {
            // Format 12 and 13 store length at +4 and the group count at +12, with 12-byte groups
            // from +16. The group-size check uses Long so that a huge count cannot overflow.
            val length = u32(bytes, offset + 4)?.takeIf { it <= Int.MAX_VALUE }?.toInt() ?: return false
            val groups = u32(bytes, offset + 12)?.takeIf { it <= Int.MAX_VALUE }?.toInt() ?: return false
            if (length < 16 || offset + length > bytes.size || groups.toLong() * 12L + 16L > length) return false
            var parsedAny = false
            repeat(groups) { index ->
                val group = offset + 16 + index * 12
                // A group with a start or end beyond 0x10FFFF, or an end below its start, is
                // skipped.
                var start = u32(bytes, group)?.takeIf { it <= 0x10FFFF }?.toInt() ?: return@repeat
                val end = u32(bytes, group + 4)?.takeIf { it in start.toLong()..0x10FFFF }?.toInt() ?: return@repeat
                val glyphIndex = u32(bytes, group + 8) ?: return@repeat
                if (glyphIndex == 0L) {
                    // Format 13 maps the whole group to .notdef; format 12 only its first character
                    if (format == 13) return@repeat
                    // For a format 12 group 0x20000..0x20002 with glyph 0, coverage becomes
                    // 0x20001..0x20002.
                    start++
                }
                if (start > end) return@repeat
                parsedAny = true
                // A group straddling the BMP boundary is split. For example, 0xFFF0..0x10010 puts
                // 0xFFF0..0xFFFF into the bitmap and 0x10000..0x10010 into the ranges.
                if (start <= 0xFFFF) {
                    for (codePoint in start..minOf(end, 0xFFFF)) {
                        bmp[codePoint ushr 6] = bmp[codePoint ushr 6] or (1L shl (codePoint and 63))
                    }
                }
                if (end > 0xFFFF) {
                    ranges += maxOf(start, 0x10000)..end
                }
            }
            return parsedAny
        }

        private fun readTag(raf: RandomAccessFile, offset: Long): String {
            raf.seek(offset)
            val bytes = ByteArray(4)
            raf.readFully(bytes)
            // ISO-8859-1 maps each byte to exactly one char, so the tag is always four chars long.
            return String(bytes, Charsets.ISO_8859_1)
        }

        /**
         * readInt is big-endian and signed, so masking yields the unsigned value 0..2^32-1.
         */
        private fun readUnsignedInt(raf: RandomAccessFile): Long =
            raf.readInt().toLong() and 0xFFFF_FFFFL

        /**
         * u16 and u32 read big-endian values and return null when out of bounds, which callers
         * treat as skip or reject.
         */
        private fun u16(bytes: ByteArray, offset: Int): Int? {
            if (offset < 0 || offset + 2 > bytes.size) return null
            return ((bytes[offset].toInt() and 0xFF) shl 8) or
                (bytes[offset + 1].toInt() and 0xFF)
        }

        private fun u32(bytes: ByteArray, offset: Int): Long? {
            if (offset < 0 || offset + 4 > bytes.size) return null
            return ((bytes[offset].toLong() and 0xFF) shl 24) or
                ((bytes[offset + 1].toLong() and 0xFF) shl 16) or
                ((bytes[offset + 2].toLong() and 0xFF) shl 8) or
                (bytes[offset + 3].toLong() and 0xFF)
        }
    }
}
