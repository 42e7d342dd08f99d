/*
 * Stand-in for the unavailable native engine library libjdime_mobile_core.so: not the real engine.
 *
 * JdimeCore loads this library before libjdime_jni.so. The real core would hold the input engine;
 * in the stand-in the engine is the Java class jdime.stub.Engine (stubs/jdime/java) reached
 * through libjdime_jni.so (stubs/jdime/jdime_jni.c), so this library only has to exist and load.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o target/native/libjdime_mobile_core.so stubs/jdime/jdime_mobile_core.c
 */

/* Identifies the library as the stand-in (e.g. for `strings`). */
const char jdime_mobile_core_stand_in[] = "jdime_mobile_core stand-in: the engine lives in jdime.stub.Engine";
