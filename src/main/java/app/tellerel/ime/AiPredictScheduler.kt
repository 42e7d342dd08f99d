/*
 * Abstracts posting, cancelling and timing of delayed prediction tasks.
 */
package app.tellerel.ime

/** 补全防抖排期契约。 */
interface AiPredictScheduler {
    fun post(delayMs: Long, task: Runnable)

    fun cancel(task: Runnable)

    fun now(): Long
}
