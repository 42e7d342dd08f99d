/*
 * Wraps a native input-method engine loaded from two shared libraries. It exposes the JNI entry
 * points along with the status codes, open flags, key codes, modifier bits and state constants
 * passed to or returned from them. open returns a Long handle, which the handle-taking calls
 * accept and close releases. The buffer-taking calls return an Int status; many others return a
 * String or null. advancedCheck and quickSymbolsCheck unpack a native string result and fall back
 * on lastError when it is null.
 */
package app.tellerel.ime

import java.nio.ByteBuffer

object JdimeCore {
    /**
     * OK is 0, and each listed error is a distinct negative value, so Int results from the native
     * calls can be compared against these.
     */
    const val OK = 0
    const val ERR_INVALID_ARGUMENT = -1
    const val ERR_INVALID_HANDLE = -2
    const val ERR_BUFFER_TOO_SMALL = -3
    const val ERR_INVALID_UTF8 = -4
    const val ERR_OPEN_FAILED = -5
    const val ERR_USER_DATA = -6
    const val ERR_UNSUPPORTED_KEY = -7
    const val ERR_PANIC = -8
    /**
     * The value to match against abiVersion, which asks the loaded library for its own version.
     */
    const val REQUIRED_ABI_VERSION = 37

    /**
     * Each open flag is a distinct bit, so several combine with or into open's flags argument. For
     * example, OPEN_FORCE_PINYIN or OPEN_REVERSE_LOOKUP gives 0x0A.
     */
    const val OPEN_IN_MEMORY_USER_DATA = 0x0000_0001
    const val OPEN_FORCE_PINYIN = 0x0000_0002
    const val OPEN_FORCE_SHAPE = 0x0000_0004
    const val OPEN_REVERSE_LOOKUP = 0x0000_0008
    const val OPEN_SHAPE_CODE_LOOKUP = 0x0000_0020
    const val OPEN_SYSTEM_DICTIONARY = 0x0000_0040

    /**
     * Values for the key parameter of nativeKeyDown and nativeKeyUp; the numbering has gaps, and
     * only the listed values are defined here.
     */
    const val KEY_CHARACTER = 0
    const val KEY_SPACE = 1
    const val KEY_ENTER = 2
    const val KEY_BACKSPACE = 3
    const val KEY_DELETE = 4
    const val KEY_ESCAPE = 5
    const val KEY_TAB = 6
    const val KEY_PAGE_UP = 7
    const val KEY_PAGE_DOWN = 8
    const val KEY_LEFT = 11
    const val KEY_RIGHT = 12
    const val KEY_UP = 18
    const val KEY_DOWN = 19

    /**
     * Modifier bits combine with or for the modifiers parameter; Control plus Shift gives 0x03.
     */
    const val MODIFIER_CONTROL = 0x01
    const val MODIFIER_SHIFT = 0x02

    /**
     * The two STATE_ groups overlap numerically; for example, STATE_OFF and STATE_ENGLISH_MODE are
     * both 0. Once passed as an Int, a value from one group cannot be told apart from the other.
     */
    const val STATE_OFF = 0
    const val STATE_ON = 1
    const val STATE_TOGGLE = 2
    const val STATE_ENGLISH_MODE = 0
    const val STATE_CHINESE_SYMBOLS = 1
    const val STATE_FULL_WIDTH = 2
    const val STATE_SMART_SYMBOLS = 3
    const val STATE_SMZM_KEYS = 4
    const val STATE_CALCULATOR = 5
    const val STATE_CODE_EDITING = 6
    const val STATE_PRIVATE_FIELD = 7

    /**
     * Runs on first access to this object and loads jdime_mobile_core before jdime_jni. If either
     * library cannot be loaded, System.loadLibrary throws and the object fails to initialize.
     */
    init {
        System.loadLibrary("jdime_mobile_core")
        System.loadLibrary("jdime_jni")
    }

    /**
     * Passes its arguments straight to nativeOpen. table and pinyinRoot may be null, and flags
     * defaults to 0, meaning no open flags set.
     */
    fun open(
        root: String,
        table: String?,
        flags: Int = 0,
        pinyinRoot: String? = null,
    ): Long {
        return nativeOpen(
            root,
            table,
            flags,
            pinyinRoot,
        )
    }

    /**
     * Outcome of a native text check: a verdict and one message line.
     */
    data class AdvancedCheck(val ok: Boolean, val line: String)

    /**
     * Returns nativeClose's Int status unchanged.
     */
    fun close(handle: Long): Int = nativeClose(handle)
    /**
     * The first character of the native string carries the verdict, and the rest is the line. For
     * example, "1fine" gives ok=true with line "fine", and "0bad" gives ok=false with "bad". Any
     * other first character, or an empty string, gives ok=false. A null result becomes a failure
     * carrying lastError, or a fixed message when lastError is empty.
     */
    fun advancedCheck(text: String): AdvancedCheck {
        val packed = nativeAdvancedCheck(text) ?: return AdvancedCheck(
            false,
            lastError.ifEmpty { "无法检查高级编辑的内容" },
        )
        return AdvancedCheck(packed.startsWith("1"), packed.drop(1))
    }

    /**
     * Same packing and null handling as advancedCheck, with its own fallback message.
     */
    fun quickSymbolsCheck(text: String): AdvancedCheck {
        val packed = nativeQuickSymbolsCheck(text) ?: return AdvancedCheck(
            false,
            lastError.ifEmpty { "无法检查快符词典" },
        )
        return AdvancedCheck(packed.startsWith("1"), packed.drop(1))
    }

    /**
     * Each getter calls into native code on every read; nothing is cached.
     */
    val abiVersion: Int get() = nativeAbiVersion()
    val snapshotFormatVersion: Int get() = nativeSnapshotFormatVersion()
    val coreVersion: String get() = nativeCoreVersion()
    val lastError: String get() = nativeLastError()

    /**
     * Private, so nativeOpen is reached only through open, and nativeClose only through close.
     */
    @JvmStatic private external fun nativeOpen(
        root: String,
        table: String?,
        flags: Int,
        pinyinRoot: String?,
    ): Long
    @JvmStatic private external fun nativeClose(handle: Long): Int
    /**
     * The handle-based calls take the Long from open, and those with a ByteBuffer return an Int
     * that can be checked against the status codes above.
     */
    @JvmStatic external fun nativeSelectCandidate(
        handle: Long,
        number: Int,
        buffer: ByteBuffer,
    ): Int
    @JvmStatic external fun nativeDeleteCandidate(
        handle: Long,
        number: Int,
        buffer: ByteBuffer,
    ): Int
    @JvmStatic external fun nativeReorderCandidate(
        handle: Long,
        from: Int,
        to: Int,
        buffer: ByteBuffer,
    ): Int
    @JvmStatic external fun nativeKeyDown(
        handle: Long,
        key: Int,
        codePoint: Int,
        modifiers: Int,
        buffer: ByteBuffer,
    ): Int
    @JvmStatic external fun nativeKeyUp(
        handle: Long,
        key: Int,
        codePoint: Int,
        modifiers: Int,
        buffer: ByteBuffer,
    ): Int
    @JvmStatic external fun nativeSnapshot(handle: Long, buffer: ByteBuffer): Int
    @JvmStatic external fun nativePendingResult(handle: Long, buffer: ByteBuffer): Int
    /**
     * Returns a Boolean rather than an Int status.
     */
    @JvmStatic external fun nativeAbandonContext(handle: Long): Boolean
    /**
     * which and value are plain Ints, so nothing on this side checks that they come from the
     * STATE_ constants.
     */
    @JvmStatic external fun nativeSetState(
        handle: Long, which: Int, value: Int, buffer: ByteBuffer,
    ): Int
    @JvmStatic external fun nativeFlushUserData(handle: Long): Int
    /**
     * Returns a String or null like the other String? entry points; callers must handle null
     * themselves, as advancedCheck does with lastError.
     */
    @JvmStatic external fun nativeSystemDictionaryEntries(
        handle: Long, query: String, cursor: Long, limit: Int, hiddenOnly: Boolean,
    ): String?
    @JvmStatic external fun nativeAddUserEntry(
        handle: Long, code: String, word: String,
    ): Int
    @JvmStatic external fun nativeRemoveUserEntry(
        handle: Long, code: String, word: String,
    ): Int
    @JvmStatic external fun nativePromoteUserEntry(
        handle: Long, code: String, word: String,
    ): Int
    @JvmStatic external fun nativeSetSystemDictionaryHidden(
        handle: Long, code: String, word: String, hidden: Boolean,
    ): Int
    @JvmStatic external fun nativeUserEntries(handle: Long, limit: Int): String?
    @JvmStatic external fun nativeLexiconCommand(handle: Long, request: String): String?
    @JvmStatic external fun nativeExportLexiconText(
        handle: Long,
        format: Int,
        scheme: String,
    ): String?
    @JvmStatic external fun nativeImportLexiconText(
        handle: Long,
        format: Int,
        source: String,
    ): String?
    @JvmStatic external fun nativeSessionTakeCommand(handle: Long): String?
    @JvmStatic external fun nativeShapeInputEvidence(handle: Long): String?
    @JvmStatic external fun nativeReverseLookupCode(handle: Long, word: String): String?
    @JvmStatic external fun nativeDeriveUserEntryCode(handle: Long, word: String): String?
    @JvmStatic external fun nativeDeriveUserEntryCodeWithInput(
        handle: Long, word: String, evidence: String,
    ): String?
    @JvmStatic external fun nativeT9Resolutions(
        handle: Long, digits: String, limit: Int,
    ): String?
    @JvmStatic external fun nativeSyncCreateVault(): String?
    @JvmStatic external fun nativeSyncUnlockVault(envelope: String, recovery: String): String?
    @JvmStatic external fun nativeSyncSealLexicon(
        root: String,
        accountId: String,
        generation: Long,
        masterKey: String,
    ): String?
    @JvmStatic external fun nativeSyncMergeLexicon(
        root: String,
        accountId: String,
        generation: Long,
        masterKey: String,
        sealed: String,
    ): String?
    @JvmStatic external fun nativeSyncMergePhrases(
        accountId: String,
        generation: Long,
        masterKey: String,
        local: String,
        remote: String,
    ): String?
    @JvmStatic external fun nativeSyncSealPhrases(
        accountId: String,
        generation: Long,
        masterKey: String,
        bundle: String,
    ): String?
    @JvmStatic external fun nativeSyncMergeClipboard(
        accountId: String,
        generation: Long,
        masterKey: String,
        local: String,
        remote: String,
    ): String?
    @JvmStatic external fun nativeSyncSealClipboard(
        accountId: String,
        generation: Long,
        masterKey: String,
        bundle: String,
    ): String?
    @JvmStatic external fun nativeCustomPinyinGet(root: String): String?
    @JvmStatic external fun nativeCustomPinyinSet(
        root: String, schema: String,
    ): Int
    /**
     * Like the sync calls above, this takes no engine handle and works only from the strings
     * passed in.
     */
    @JvmStatic external fun nativeCustomPinyinDecode(
        schema: String, raw: String,
    ): String?
    @JvmStatic external fun nativeCustomPinyinTonedDefault(): String?
    @JvmStatic external fun nativeSyncExtractCloudQuickSymbols(
        accountId: String,
        generation: Long,
        masterKey: String,
        sealed: String,
    ): String?
    @JvmStatic external fun nativeForkRestoredUserData(
        restored: String, live: String,
    ): Int
    /**
     * The table functions take the data root path instead of a handle. Install, catalog install,
     * rename and remove return an Int status, while listing, the latest-lexicon install and the
     * imports return a String or null.
     */
    @JvmStatic external fun nativeListTables(root: String): String?
    @JvmStatic external fun nativeInstallTable(
        root: String,
        remoteId: String,
        remoteVersion: String,
        displayName: String,
        sha256: String,
        bytes: ByteArray,
    ): Int
    /**
     * manifest is required, while table and model may be passed as null.
     */
    @JvmStatic external fun nativeInstallLatestLexicon(
        root: String,
        manifest: ByteArray,
        table: ByteArray?,
        model: ByteArray?,
    ): String?
    @JvmStatic external fun nativeImportShapeTable(
        root: String,
        sourceName: String,
        displayName: String,
        bytes: ByteArray,
    ): String?
    @JvmStatic external fun nativeInstallCatalogTable(
        root: String,
        catalog: String,
        remoteId: String,
        bytes: ByteArray,
    ): Int
    @JvmStatic external fun nativeImportAuxiliaryTable(
        root: String,
        bytes: ByteArray,
    ): String?
    @JvmStatic external fun nativeRenameTable(
        root: String,
        id: String,
        displayName: String,
    ): Int
    @JvmStatic external fun nativeRemoveTable(root: String, id: String): Int
    /**
     * Takes neither a handle nor a root path, only the input text.
     */
    @JvmStatic external fun nativeAiPolish(input: String): String?
    @JvmStatic external fun nativeRestoreAutomaticOrder(root: String): Int
    @JvmStatic external fun nativeAdvancedTemplate(): String?
    @JvmStatic external fun nativeAuxiliaryTemplate(): String?
    @JvmStatic external fun nativeAdvancedCheck(text: String): String?
    @JvmStatic external fun nativeQuickSymbolsCheck(text: String): String?
    @JvmStatic external fun nativeAdvancedEditorText(text: String): String?
    @JvmStatic private external fun nativeAbiVersion(): Int
    /**
     * Together with nativeAbiVersion above, these are private and are read only through the
     * abiVersion, snapshotFormatVersion, coreVersion and lastError properties.
     */
    @JvmStatic private external fun nativeSnapshotFormatVersion(): Int
    @JvmStatic private external fun nativeCoreVersion(): String
    @JvmStatic private external fun nativeLastError(): String
}
