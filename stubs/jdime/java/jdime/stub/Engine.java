/*
 * Stand-in for the unavailable native engine (jdime_mobile_core + jdime_jni): not the real engine.
 *
 * Engine is where the stand-in JNI library (stubs/jdime/jdime_jni.c) hands every
 * app.tellerel.ime.JdimeCore.native* call: one static method per native, same name, same JNI
 * signature. It keeps the open sessions by handle and the last error message, and turns every
 * exception into the status code or null the app expects. It uses no android.* type (it runs
 * outside Robolectric's sandbox class loaders) and only java.* and org.json.
 *
 * Status codes: 0 OK, -1 argument, -2 handle, -3 buffer, -4 utf8, -5 open, -6 user data,
 * -7 unsupported key, -8 internal failure.
 */
package jdime.stub;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Engine {
    static final int OK = 0;
    static final int ERR_INVALID_ARGUMENT = -1;
    static final int ERR_INVALID_HANDLE = -2;
    static final int ERR_BUFFER_TOO_SMALL = -3;
    static final int ERR_OPEN_FAILED = -5;
    static final int ERR_USER_DATA = -6;
    static final int ERR_PANIC = -8;

    static final int ABI_VERSION = 37;
    static final int SNAPSHOT_FORMAT_VERSION = 1;
    static final String CORE_VERSION = "jdime stand-in 1 (not the real engine)";

    private static final Map<Long, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static volatile String lastError = "";

    private Engine() {}

    static void setError(String message) {
        lastError = message == null ? "" : message;
    }

    static String lastError() {
        return lastError;
    }

    private static void setError(Throwable t) {
        String m = t.getMessage();
        setError(m == null || m.isBlank() ? t.getClass().getSimpleName() : m);
    }

    private static int statusOf(Throwable t) {
        if (t instanceof IllegalArgumentException || t instanceof org.json.JSONException) return ERR_INVALID_ARGUMENT;
        if (t instanceof IOException) return ERR_USER_DATA;
        return ERR_PANIC;
    }

    private interface IntBody {
        int run() throws Exception;
    }

    private interface TextBody {
        String run() throws Exception;
    }

    private interface SessionInt {
        int run(Session s) throws Exception;
    }

    private interface SessionText {
        String run(Session s) throws Exception;
    }

    private static int guard(IntBody body) {
        try {
            return body.run();
        } catch (Throwable t) {
            setError(t);
            return statusOf(t);
        }
    }

    private static String text(TextBody body) {
        try {
            return body.run();
        } catch (Throwable t) {
            setError(t);
            return null;
        }
    }

    private static int onSession(long handle, SessionInt body) {
        Session s = SESSIONS.get(handle);
        if (s == null) {
            setError("无效的会话句柄 " + handle);
            return ERR_INVALID_HANDLE;
        }
        synchronized (s) {
            return guard(() -> body.run(s));
        }
    }

    private static String onSessionText(long handle, SessionText body) {
        Session s = SESSIONS.get(handle);
        if (s == null) {
            setError("无效的会话句柄 " + handle);
            return null;
        }
        synchronized (s) {
            return text(() -> body.run(s));
        }
    }

    private static ByteBuffer checked(ByteBuffer buffer) {
        if (buffer == null || buffer.capacity() < Session.HEADER) throw new IllegalArgumentException("快照缓冲区太小");
        return buffer;
    }

    // ================================================================== sessions

    public static long nativeOpen(String root, String table, int flags, String pinyinRoot) {
        try {
            if (root == null || root.isBlank()) throw new IllegalArgumentException("缺少数据目录");
            File dir = new File(root);
            if (!dir.isDirectory()) throw new IllegalArgumentException("数据目录不存在：" + root);
            // Reverse lookup: the word is typed in pinyin, its codes come from the shape table.
            Session s = (flags & 8) != 0 && pinyinRoot != null
                    ? new Session(new File(pinyinRoot), null, 2 | (flags & 1), null).codesFrom(new Session(dir, table, flags & ~8, null))
                    : new Session(dir, table, flags, pinyinRoot);
            long handle = NEXT_HANDLE.getAndIncrement();
            SESSIONS.put(handle, s);
            return handle;
        } catch (Throwable t) {
            setError(t);
            return 0;
        }
    }

    public static int nativeClose(long handle) {
        Session s = SESSIONS.remove(handle);
        if (s == null) {
            setError("无效的会话句柄 " + handle);
            return ERR_INVALID_HANDLE;
        }
        return OK;
    }

    public static int nativeSelectCandidate(long handle, int number, ByteBuffer buffer) {
        return onSession(handle, s -> s.selectNumber(number, checked(buffer)));
    }

    public static int nativeDeleteCandidate(long handle, int number, ByteBuffer buffer) {
        return onSession(handle, s -> s.deleteCandidate(number, checked(buffer)));
    }

    public static int nativeReorderCandidate(long handle, int from, int to, ByteBuffer buffer) {
        return onSession(handle, s -> s.reorderCandidate(from, to, checked(buffer)));
    }

    public static int nativeKeyDown(long handle, int key, int codePoint, int modifiers, ByteBuffer buffer) {
        return onSession(handle, s -> s.keyDown(key, codePoint, modifiers, checked(buffer)));
    }

    public static int nativeKeyUp(long handle, int key, int codePoint, int modifiers, ByteBuffer buffer) {
        return onSession(handle, s -> s.keyUp(checked(buffer)));
    }

    public static int nativeSnapshot(long handle, ByteBuffer buffer) {
        return onSession(handle, s -> s.snapshot(checked(buffer)));
    }

    public static int nativePendingResult(long handle, ByteBuffer buffer) {
        return onSession(handle, s -> s.snapshot(checked(buffer)));
    }

    public static boolean nativeAbandonContext(long handle) {
        Session s = SESSIONS.get(handle);
        if (s == null) {
            setError("无效的会话句柄 " + handle);
            return false;
        }
        synchronized (s) {
            return s.abandon();
        }
    }

    public static int nativeSetState(long handle, int which, int value, ByteBuffer buffer) {
        return onSession(handle, s -> s.setState(which, value, checked(buffer)));
    }

    public static int nativeFlushUserData(long handle) {
        return onSession(handle, s -> s.user.saveQuietly() ? OK : ERR_USER_DATA);
    }

    public static String nativeSystemDictionaryEntries(long handle, String query, long cursor, int limit, boolean hiddenOnly) {
        return onSessionText(handle, s -> Lexicon.systemDictionary(s, query, cursor, limit, hiddenOnly));
    }

    public static int nativeAddUserEntry(long handle, String code, String word) {
        return onSession(handle, s -> Lexicon.addUserEntry(s, code, word, "user"));
    }

    public static int nativeRemoveUserEntry(long handle, String code, String word) {
        return onSession(handle, s -> Lexicon.removeUserEntry(s, code, word));
    }

    public static int nativePromoteUserEntry(long handle, String code, String word) {
        return onSession(handle, s -> Lexicon.promoteUserEntry(s, code, word));
    }

    public static int nativeSetSystemDictionaryHidden(long handle, String code, String word, boolean hidden) {
        return onSession(handle, s -> Lexicon.setSystemHidden(s, code, word, hidden));
    }

    public static String nativeUserEntries(long handle, int limit) {
        return onSessionText(handle, s -> Lexicon.userEntries(s, Math.max(0, limit)));
    }

    public static String nativeLexiconCommand(long handle, String request) {
        return onSessionText(handle, s -> Lexicon.command(s, request));
    }

    public static String nativeExportLexiconText(long handle, int format, String scheme) {
        return onSessionText(handle, s -> Lexicon.export(s, format, scheme == null ? "" : scheme));
    }

    public static String nativeImportLexiconText(long handle, int format, String source) {
        return onSessionText(handle, s -> Lexicon.importText(s, format, source == null ? "" : source));
    }

    public static String nativeSessionTakeCommand(long handle) {
        // the stand-in never queues commands for the keyboard
        return onSessionText(handle, s -> null);
    }

    public static String nativeShapeInputEvidence(long handle) {
        return onSessionText(handle, Session::shapeInputEvidence);
    }

    public static String nativeReverseLookupCode(long handle, String word) {
        return onSessionText(handle, s -> s.reverseLookup(word == null ? "" : word));
    }

    public static String nativeDeriveUserEntryCode(long handle, String word) {
        return onSessionText(handle, s -> s.derive(word == null ? "" : word, null));
    }

    public static String nativeDeriveUserEntryCodeWithInput(long handle, String word, String evidence) {
        return onSessionText(handle, s -> {
            org.json.JSONArray segments = new org.json.JSONObject(evidence).getJSONArray("segments");
            java.util.List<String> codes = new java.util.ArrayList<>();
            StringBuilder typed = new StringBuilder();
            for (int i = 0; i < segments.length(); i++) {
                org.json.JSONObject seg = segments.getJSONObject(i);
                String w = seg.getString("word");
                org.json.JSONArray cc = seg.optJSONArray("character_codes");
                int n = w.codePointCount(0, w.length());
                if (cc != null && cc.length() == n) {
                    for (int k = 0; k < n; k++) codes.add(cc.getString(k));
                } else if (n == 1) {
                    codes.add(seg.getString("code"));
                } else {
                    return "";
                }
                typed.append(w);
            }
            if (!typed.toString().equals(word == null ? "" : word.trim())) return "";
            return s.derive(word, codes);
        });
    }

    public static String nativeT9Resolutions(long handle, String digits, int limit) {
        return onSessionText(handle, s -> s.t9(digits == null ? "" : digits, limit));
    }

    // ================================================================== sync

    public static String nativeSyncCreateVault() {
        return text(Sync::createVault);
    }

    public static String nativeSyncUnlockVault(String envelope, String recovery) {
        return text(() -> {
            String master = Sync.unlockVault(envelope, recovery);
            if (master == null) setError("恢复码不正确");
            return master;
        });
    }

    public static String nativeSyncSealLexicon(String root, String accountId, long generation, String masterKey) {
        return text(() -> Sync.sealLexicon(new File(root), accountId, generation, masterKey));
    }

    public static String nativeSyncMergeLexicon(String root, String accountId, long generation, String masterKey, String sealed) {
        return text(() -> Sync.mergeLexicon(new File(root), accountId, generation, masterKey, sealed));
    }

    public static String nativeSyncExtractCloudQuickSymbols(String accountId, long generation, String masterKey, String sealed) {
        return text(() -> Sync.extractQuickSymbols(accountId, masterKey, sealed));
    }

    public static String nativeSyncMergePhrases(String accountId, long generation, String masterKey, String local, String remote) {
        return text(() -> Sync.mergePhrases(accountId, masterKey, local, remote));
    }

    public static String nativeSyncSealPhrases(String accountId, long generation, String masterKey, String bundle) {
        return text(() -> Sync.seal("phrases", accountId, generation, masterKey, new org.json.JSONObject(bundle).toString()));
    }

    public static String nativeSyncMergeClipboard(String accountId, long generation, String masterKey, String local, String remote) {
        return text(() -> Sync.mergeClipboard(accountId, masterKey, local, remote));
    }

    public static String nativeSyncSealClipboard(String accountId, long generation, String masterKey, String bundle) {
        return text(() -> Sync.seal("clipboard", accountId, generation, masterKey, new org.json.JSONObject(bundle).toString()));
    }

    public static int nativeForkRestoredUserData(String restored, String live) {
        return guard(() -> Tables.forkRestored(new File(restored), new File(live)));
    }

    // ================================================================== custom double pinyin

    public static String nativeCustomPinyinGet(String root) {
        return text(() -> {
            File f = DoublePinyin.customSchemaFile(new File(root));
            if (f.isFile()) return new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8);
            return DoublePinyin.template(false);
        });
    }

    public static int nativeCustomPinyinSet(String root, String schema) {
        return guard(() -> {
            DoublePinyin.parse(schema == null ? "" : schema);
            Tables.writeAtomically(DoublePinyin.customSchemaFile(new File(root)),
                    Texts.normalize(schema).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return OK;
        });
    }

    public static String nativeCustomPinyinDecode(String schema, String raw) {
        return text(() -> {
            if (raw == null || raw.isBlank()) throw new IllegalArgumentException("请输入测试编码");
            String out = DoublePinyin.parse(schema == null ? "" : schema).decodeForDisplay(raw.trim().toLowerCase());
            if (out.isEmpty()) throw new IllegalArgumentException("这串编码解不出拼音");
            return out;
        });
    }

    public static String nativeCustomPinyinTonedDefault() {
        return DoublePinyin.template(true);
    }

    // ================================================================== tables

    public static String nativeListTables(String root) {
        return text(() -> Tables.list(new File(root)));
    }

    public static int nativeInstallTable(String root, String remoteId, String remoteVersion, String displayName,
            String sha256, byte[] bytes) {
        return guard(() -> {
            Tables.install(new File(root), remoteId, remoteVersion, displayName, sha256, bytes);
            return OK;
        });
    }

    public static String nativeInstallLatestLexicon(String root, byte[] manifest, byte[] table, byte[] model) {
        return text(() -> Tables.installLatest(new File(root), manifest, table, model));
    }

    public static String nativeImportShapeTable(String root, String sourceName, String displayName, byte[] bytes) {
        return text(() -> Tables.importShape(new File(root), sourceName == null ? "" : sourceName, displayName, bytes));
    }

    public static int nativeInstallCatalogTable(String root, String catalog, String remoteId, byte[] bytes) {
        return guard(() -> {
            Tables.installFromCatalog(new File(root), catalog, remoteId, bytes);
            return OK;
        });
    }

    public static String nativeImportAuxiliaryTable(String root, byte[] bytes) {
        return text(() -> Tables.importAuxiliary(new File(root), bytes));
    }

    public static int nativeRenameTable(String root, String id, String displayName) {
        return guard(() -> {
            Tables.rename(new File(root), id, displayName);
            return OK;
        });
    }

    public static int nativeRemoveTable(String root, String id) {
        return guard(() -> {
            Tables.remove(new File(root), id);
            return OK;
        });
    }

    public static String nativeAiPolish(String input) {
        return text(() -> AiProtocol.handle(input));
    }

    public static int nativeRestoreAutomaticOrder(String root) {
        return guard(() -> Tables.restoreAutomaticOrder(new File(root)));
    }

    // ================================================================== texts

    public static String nativeAdvancedTemplate() {
        return Texts.advancedTemplate();
    }

    public static String nativeAuxiliaryTemplate() {
        return Texts.auxiliaryTemplate();
    }

    public static String nativeAdvancedCheck(String text) {
        return text(() -> Texts.advancedCheck(text == null ? "" : text));
    }

    public static String nativeQuickSymbolsCheck(String text) {
        return text(() -> Texts.quickSymbolsCheck(text == null ? "" : text));
    }

    public static String nativeAdvancedEditorText(String text) {
        return text(() -> Texts.advancedEditorText(text));
    }

    // ================================================================== info

    public static int nativeAbiVersion() {
        return ABI_VERSION;
    }

    public static int nativeSnapshotFormatVersion() {
        return SNAPSHOT_FORMAT_VERSION;
    }

    public static String nativeCoreVersion() {
        return CORE_VERSION;
    }

    public static String nativeLastError() {
        return lastError;
    }
}
