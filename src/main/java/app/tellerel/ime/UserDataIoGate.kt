/*
 * Serializes user-data work behind one lock: run holds the lock while a block runs, execute queues
 * a block onto a single daemon thread that runs it under the same lock, and acquire opens a
 * resource on the IO dispatcher.
 */
package app.tellerel.ime

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object UserDataIoGate {
    private val cleanupExecutor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "tellerel-user-data-cleanup").also { thread ->
                thread.isDaemon = true
            }
        }
    }

    /**
     * Fair mode, so waiting threads get the lock in arrival order.
     */
    private val lock = ReentrantLock(true)

    fun <T> run(block: () -> T): T {
        lock.withLock { return block() }
    }

    suspend fun <T> acquire(open: () -> T, close: (T) -> Unit): T {
        var pending: T? = null
        return try {
            // pending is cleared only after withContext returns, so a failure after open has
            // finished still hands the resource to close.
            withContext(Dispatchers.IO) { open().also { pending = it } }.also { pending = null }
        } catch (error: Throwable) {
            // A resource opened before the failure is released on the cleanup thread.
            pending?.let { resource -> execute { close(resource) } }
            throw error
        }
    }

    fun execute(block: () -> Unit) {
        cleanupExecutor.execute { run(block) }
    }
}
