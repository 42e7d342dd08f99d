package app.tellerel.ime

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * A JNI library binds to one class loader per JVM, and each Robolectric sandbox has its own: JdimeCore and the
 * engine stand-in behind it stay out of the sandboxes, so every sandbox shares them and their library.
 */
class SharedNativeRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquireClass("app.tellerel.ime.JdimeCore")
            .doNotAcquireClass("app.tellerel.ime.JdimeCore\$AdvancedCheck")
            .doNotAcquirePackage("jdime.stub")
            .build()
}
