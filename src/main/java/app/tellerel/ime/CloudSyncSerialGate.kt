/*
 * Runs each sync block under one process-wide reentrant lock; nested calls on the same thread
 * proceed.
 */
package app.tellerel.ime

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * 同一进程内串行执行云同步操作。
 */
object CloudSyncSerialGate {
    private val lock = ReentrantLock()

    fun <T> run(block: () -> T): T = lock.withLock(block)
}
