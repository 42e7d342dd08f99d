/*
 * Holds values for one pending switch target in arrival order, up to CAPACITY items. begin sets
 * the target and drops any earlier inputs, offer appends only while that target is pending, and
 * drain returns the values for one editor generation and then ends the switch through cancel.
 */
package app.tellerel.ime

import kotlin.collections.ArrayDeque

/**
 * 在切换目标期间按到达顺序暂存输入；排空时只返回与指定编辑器代次匹配的项，
 * 随后清空缓冲并结束切换。
 */
internal class PhysicalSwitchInputBuffer<T> {
    private val inputs = ArrayDeque<Input<T>>()
    var pendingTarget: String? = null
        private set

    /** 未排空输入项数量。 */
    val size: Int get() = inputs.size

    fun begin(target: String) {
        require(target.isNotBlank()) { "切换目标不能为空" }
        inputs.clear()
        pendingTarget = target
    }

    fun offer(target: String, editorGeneration: Long, value: T): Boolean {
        if (pendingTarget != target || inputs.size >= CAPACITY) return false
        inputs.addLast(Input(editorGeneration, value))
        return true
    }

    fun drain(target: String, editorGeneration: Long): List<T> {
        if (pendingTarget != target) return emptyList()
        // Entries from other generations are dropped rather than kept; for example, inputs tagged
        // 3, 4, 4 and drained with generation 4 yield only the last two values.
        val result = inputs.filter { it.editorGeneration == editorGeneration }.map(Input<T>::value)
        cancel()
        return result
    }

    fun clearInputs() {
        inputs.clear()
    }

    fun cancel() {
        inputs.clear()
        pendingTarget = null
    }

    private data class Input<T>(val editorGeneration: Long, val value: T)

    companion object {
        // 最多暂存的输入项数量。
        const val CAPACITY = 64
    }
}
