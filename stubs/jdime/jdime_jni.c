/*
 * Stand-in for the unavailable native engine library libjdime_jni.so: not the real engine.
 *
 * It defines every Java_app_tellerel_ime_JdimeCore_native* symbol that
 * app.tellerel.ime.JdimeCore declares and hands each call, unchanged, to the static method of the
 * same name and signature in the Java class jdime.stub.Engine (stubs/jdime/java), where the
 * stand-in's logic lives. JNI_OnLoad finds that class through the class loader of the class that
 * called System.loadLibrary (JdimeCore's loader) and keeps a global reference to it.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o target/native/libjdime_jni.so stubs/jdime/jdime_jni.c
 */
#include <jni.h>
#include <stddef.h>

#define ENGINE "jdime/stub/Engine"

static jclass engine;

static jclass engine_class(JNIEnv *env) {
    if (engine == NULL) {
        jclass local = (*env)->FindClass(env, ENGINE);
        if (local == NULL) return NULL; /* NoClassDefFoundError stays pending for the caller */
        engine = (jclass)(*env)->NewGlobalRef(env, local);
        (*env)->DeleteLocalRef(env, local);
    }
    return engine;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    (void)reserved;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    if (engine_class(env) == NULL) (*env)->ExceptionClear(env); /* retried at the first call */
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL JNI_OnUnload(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    (void)reserved;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) == JNI_OK && engine != NULL) {
        (*env)->DeleteGlobalRef(env, engine);
        engine = NULL;
    }
}

static jmethodID lookup(JNIEnv *env, const char *name, const char *sig) {
    jclass cls = engine_class(env);
    if (cls == NULL) return NULL;
    return (*env)->GetStaticMethodID(env, cls, name, sig); /* NULL leaves NoSuchMethodError pending */
}

/*
 * FORWARD(return type, Call*Method, failure value, name, JNI signature, (C parameters), arguments...)
 * On a lookup failure the pending Java exception is thrown in the caller when the native returns.
 */
#define FORWARD(RET, CALL, FAIL, NAME, SIG, PARAMS, ...)                       \
    JNIEXPORT RET JNICALL Java_app_tellerel_ime_JdimeCore_##NAME PARAMS {      \
        static jmethodID m;                                                    \
        (void)cls;                                                             \
        if (m == NULL) m = lookup(env, #NAME, SIG);                            \
        if (m == NULL) return FAIL;                                            \
        return (RET)(*env)->CALL(env, engine, m, ##__VA_ARGS__);               \
    }

#define INT(NAME, SIG, PARAMS, ...) FORWARD(jint, CallStaticIntMethod, -8, NAME, SIG, PARAMS, ##__VA_ARGS__)
#define LONG(NAME, SIG, PARAMS, ...) FORWARD(jlong, CallStaticLongMethod, 0, NAME, SIG, PARAMS, ##__VA_ARGS__)
#define BOOL(NAME, SIG, PARAMS, ...) FORWARD(jboolean, CallStaticBooleanMethod, JNI_FALSE, NAME, SIG, PARAMS, ##__VA_ARGS__)
#define STR(NAME, SIG, PARAMS, ...) FORWARD(jstring, CallStaticObjectMethod, NULL, NAME, SIG, PARAMS, ##__VA_ARGS__)

#define S "Ljava/lang/String;"
#define BUF "Ljava/nio/ByteBuffer;"
#define BYTES "[B"
#define ENV JNIEnv *env, jclass cls

/* sessions and keys */
LONG(nativeOpen, "(" S S "I" S ")J", (ENV, jstring root, jstring table, jint flags, jstring pinyinRoot), root, table, flags, pinyinRoot)
INT(nativeClose, "(J)I", (ENV, jlong h), h)
INT(nativeSelectCandidate, "(JI" BUF ")I", (ENV, jlong h, jint n, jobject b), h, n, b)
INT(nativeDeleteCandidate, "(JI" BUF ")I", (ENV, jlong h, jint n, jobject b), h, n, b)
INT(nativeReorderCandidate, "(JII" BUF ")I", (ENV, jlong h, jint from, jint to, jobject b), h, from, to, b)
INT(nativeKeyDown, "(JIII" BUF ")I", (ENV, jlong h, jint k, jint cp, jint mods, jobject b), h, k, cp, mods, b)
INT(nativeKeyUp, "(JIII" BUF ")I", (ENV, jlong h, jint k, jint cp, jint mods, jobject b), h, k, cp, mods, b)
INT(nativeSnapshot, "(J" BUF ")I", (ENV, jlong h, jobject b), h, b)
INT(nativePendingResult, "(J" BUF ")I", (ENV, jlong h, jobject b), h, b)
BOOL(nativeAbandonContext, "(J)Z", (ENV, jlong h), h)
INT(nativeSetState, "(JII" BUF ")I", (ENV, jlong h, jint which, jint value, jobject b), h, which, value, b)
INT(nativeFlushUserData, "(J)I", (ENV, jlong h), h)

/* personal data and lookups */
STR(nativeSystemDictionaryEntries, "(J" S "JIZ)" S, (ENV, jlong h, jstring q, jlong cursor, jint limit, jboolean hidden), h, q, cursor, limit, hidden)
INT(nativeAddUserEntry, "(J" S S ")I", (ENV, jlong h, jstring code, jstring word), h, code, word)
INT(nativeRemoveUserEntry, "(J" S S ")I", (ENV, jlong h, jstring code, jstring word), h, code, word)
INT(nativePromoteUserEntry, "(J" S S ")I", (ENV, jlong h, jstring code, jstring word), h, code, word)
INT(nativeSetSystemDictionaryHidden, "(J" S S "Z)I", (ENV, jlong h, jstring code, jstring word, jboolean hidden), h, code, word, hidden)
STR(nativeUserEntries, "(JI)" S, (ENV, jlong h, jint limit), h, limit)
STR(nativeLexiconCommand, "(J" S ")" S, (ENV, jlong h, jstring request), h, request)
STR(nativeExportLexiconText, "(JI" S ")" S, (ENV, jlong h, jint format, jstring scheme), h, format, scheme)
STR(nativeImportLexiconText, "(JI" S ")" S, (ENV, jlong h, jint format, jstring source), h, format, source)
STR(nativeSessionTakeCommand, "(J)" S, (ENV, jlong h), h)
STR(nativeShapeInputEvidence, "(J)" S, (ENV, jlong h), h)
STR(nativeReverseLookupCode, "(J" S ")" S, (ENV, jlong h, jstring word), h, word)
STR(nativeDeriveUserEntryCode, "(J" S ")" S, (ENV, jlong h, jstring word), h, word)
STR(nativeDeriveUserEntryCodeWithInput, "(J" S S ")" S, (ENV, jlong h, jstring word, jstring evidence), h, word, evidence)
STR(nativeT9Resolutions, "(J" S "I)" S, (ENV, jlong h, jstring digits, jint limit), h, digits, limit)

/* sync */
STR(nativeSyncCreateVault, "()" S, (ENV))
STR(nativeSyncUnlockVault, "(" S S ")" S, (ENV, jstring envelope, jstring recovery), envelope, recovery)
STR(nativeSyncSealLexicon, "(" S S "J" S ")" S, (ENV, jstring root, jstring account, jlong gen, jstring master), root, account, gen, master)
STR(nativeSyncMergeLexicon, "(" S S "J" S S ")" S, (ENV, jstring root, jstring account, jlong gen, jstring master, jstring sealed), root, account, gen, master, sealed)
STR(nativeSyncExtractCloudQuickSymbols, "(" S "J" S S ")" S, (ENV, jstring account, jlong gen, jstring master, jstring sealed), account, gen, master, sealed)
STR(nativeSyncMergePhrases, "(" S "J" S S S ")" S, (ENV, jstring account, jlong gen, jstring master, jstring local, jstring remote), account, gen, master, local, remote)
STR(nativeSyncSealPhrases, "(" S "J" S S ")" S, (ENV, jstring account, jlong gen, jstring master, jstring bundle), account, gen, master, bundle)
STR(nativeSyncMergeClipboard, "(" S "J" S S S ")" S, (ENV, jstring account, jlong gen, jstring master, jstring local, jstring remote), account, gen, master, local, remote)
STR(nativeSyncSealClipboard, "(" S "J" S S ")" S, (ENV, jstring account, jlong gen, jstring master, jstring bundle), account, gen, master, bundle)
INT(nativeForkRestoredUserData, "(" S S ")I", (ENV, jstring restored, jstring live), restored, live)

/* custom double pinyin */
STR(nativeCustomPinyinGet, "(" S ")" S, (ENV, jstring root), root)
INT(nativeCustomPinyinSet, "(" S S ")I", (ENV, jstring root, jstring schema), root, schema)
STR(nativeCustomPinyinDecode, "(" S S ")" S, (ENV, jstring schema, jstring raw), schema, raw)
STR(nativeCustomPinyinTonedDefault, "()" S, (ENV))

/* tables */
STR(nativeListTables, "(" S ")" S, (ENV, jstring root), root)
INT(nativeInstallTable, "(" S S S S S BYTES ")I", (ENV, jstring root, jstring id, jstring version, jstring display, jstring sha, jbyteArray bytes), root, id, version, display, sha, bytes)
STR(nativeInstallLatestLexicon, "(" S BYTES BYTES BYTES ")" S, (ENV, jstring root, jbyteArray manifest, jbyteArray table, jbyteArray model), root, manifest, table, model)
STR(nativeImportShapeTable, "(" S S S BYTES ")" S, (ENV, jstring root, jstring source, jstring display, jbyteArray bytes), root, source, display, bytes)
INT(nativeInstallCatalogTable, "(" S S S BYTES ")I", (ENV, jstring root, jstring catalog, jstring id, jbyteArray bytes), root, catalog, id, bytes)
STR(nativeImportAuxiliaryTable, "(" S BYTES ")" S, (ENV, jstring root, jbyteArray bytes), root, bytes)
INT(nativeRenameTable, "(" S S S ")I", (ENV, jstring root, jstring id, jstring name), root, id, name)
INT(nativeRemoveTable, "(" S S ")I", (ENV, jstring root, jstring id), root, id)
STR(nativeAiPolish, "(" S ")" S, (ENV, jstring input), input)
INT(nativeRestoreAutomaticOrder, "(" S ")I", (ENV, jstring root), root)

/* texts */
STR(nativeAdvancedTemplate, "()" S, (ENV))
STR(nativeAuxiliaryTemplate, "()" S, (ENV))
STR(nativeAdvancedCheck, "(" S ")" S, (ENV, jstring text), text)
STR(nativeQuickSymbolsCheck, "(" S ")" S, (ENV, jstring text), text)
STR(nativeAdvancedEditorText, "(" S ")" S, (ENV, jstring text), text)

/* info */
INT(nativeAbiVersion, "()I", (ENV))
INT(nativeSnapshotFormatVersion, "()I", (ENV))
STR(nativeCoreVersion, "()" S, (ENV))
STR(nativeLastError, "()" S, (ENV))
