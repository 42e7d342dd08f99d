/*
 * Records a process-created diagnostic at startup. When a default uncaught-exception handler
 * already exists, it is wrapped so each crash is recorded first.
 */
package app.tellerel.ime

import android.app.Application

class TelleRelApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val diagnostics = ImeRuntimeDiagnostics(this)
        diagnostics.record("process-created")
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        if (previous != null) {
            Thread.setDefaultUncaughtExceptionHandler { thread, error ->
                runCatching {
                    diagnostics.recordCrash("${thread.name}: ${error.javaClass.simpleName} ${error.message.orEmpty()}")
                }
                previous.uncaughtException(thread, error)
            }
        }
    }
}
