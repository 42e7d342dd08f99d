/*
 * Decides when to ask for AI predictions while the user types and which ones to show. observe
 * answers at once from shown or cached results, or posts a dwell timer. When the timer fires,
 * start checks backoff, the hourly budget and a fresh source snapshot before calling request.
 * deliver then caches the answer and shows it. The round's state lives in current, shown,
 * shownItems and the in-flight fields, and resetRound clears all of them.
 */
package app.tellerel.ime

import org.json.JSONObject

class AiPredictController(private val scheduler: AiPredictScheduler, private val source: () -> JSONObject, private val request: (JSONObject, (Result<List<String>>) -> Unit) -> AiPredictCancellable?, private val show: (List<String>) -> Unit, private val note: (String) -> Unit = {}) {
    private data class Key(val code: String, val first: String, val pinyin: Boolean)
    // cache is access-ordered, so its first key is the least recently read one and is evicted
    // first; recent holds request start times.
    private var enabled = false; private var dwellMs = AiPredictPolicy.DEFAULT_DWELL_MS; private var current: Key? = null; private var shown: Key? = null; private var shownItems: List<String> = emptyList(); private val cache = LinkedHashMap<Key, List<String>>(16, 0.75f, true); private var inFlight: AiPredictCancellable? = null; private var inFlightToken: Any? = null; private var dwellTask: Runnable? = null; private var failures = 0; private var backoffUntil = 0L; private val recent = ArrayDeque<Long>()
    fun getEnabled(): Boolean = enabled; fun getDwellMs(): Long = dwellMs
    fun setEnabled(value: Boolean) { enabled = value; if(!value) cancel() }; fun setDwellMs(value: Long) { dwellMs = value }
    fun observe(code: String, page: Int, first: String?, pinyin: Boolean, normalTyping: Boolean): List<String> {
        // When disabled, nothing is returned and no state changes; an empty code or abnormal
        // typing ends the round.
        if(!enabled) return emptyList(); if(code.isEmpty() || !normalTyping) { resetRound(); return emptyList() }
        // 同一 code 翻页时保留当前结果；从第二页开始的新 code 不发起请求，只重置本轮。
        if(page > 1) return if(current?.code == code) visible() else { resetRound(); emptyList() }
        val prefix = first ?: code
        if(!AiPredictPolicy.eligible(prefix, code)) { resetRound(); return emptyList() }
        val key = current
        if(key?.code == code && key.first == prefix && key.pinyin == pinyin) {
            // 同一输入轮次不重置，优先返回已显示或已缓存的候选。
            visible().takeIf { it.isNotEmpty() }?.let { return it }
            val cached = cache[key].orEmpty()
            if(cached.isNotEmpty()) { shown = key; shownItems = cached; return cached }
            return emptyList()
        }
        resetRound(); val next = Key(code, prefix, pinyin); current = next
        // An empty cached list is returned as is and starts no request, so a key with no results
        // is not asked again while cached.
        val cached = cache[next]; if(cached != null) { if(cached.isNotEmpty()) { shown = next; shownItems = cached }; return cached }
        dwellTask = Runnable { dwellTask = null; start(next) }; scheduler.post(dwellMs, dwellTask!!); return emptyList()
    }
    fun cancel() { val had = shown != null; resetRound(); if(had) show(emptyList()) }
    fun reset() { cancel(); cache.clear(); failures = 0; backoffUntil = 0L }
    // Gives null unless the shown results belong to the current round and the index is in range.
    fun choice(index: Int): String? = index.takeIf { shown != null && shown == current }?.let { shownItems.getOrNull(it) }
    private fun visible(): List<String> = if(shown != null && shown == current) shownItems else emptyList()
    private fun resetRound() { dwellTask?.let(scheduler::cancel); dwellTask = null; inFlight?.cancel(); inFlight = null; inFlightToken = null; current = null; shown = null; shownItems = emptyList() }
    private fun start(key: Key) {
        if(!enabled || current != key || inFlightToken != null) return; val now = scheduler.now(); if(now < backoffUntil) return
        // Times an hour old or more are dropped before the count is checked against HOURLY_LIMIT.
        while(recent.firstOrNull()?.let { now - it >= 3_600_000L } == true) recent.removeFirst(); if(recent.size >= AiPredictPolicy.HOURLY_LIMIT) return
        // A failing source drops the attempt, and the snapshot must still match the key's first
        // text and pinyin flag.
        val probe = runCatching(source).getOrElse { return }; if(probe.optString("first") != key.first || probe.optBoolean("pinyin") != key.pinyin) return
        // Each request gets a fresh token, and a callback whose token was cleared or replaced is
        // ignored.
        recent.addLast(now); val token = Any(); inFlightToken = token; val started = request(probe) { result -> if(inFlightToken === token) { inFlightToken = null; inFlight = null; deliver(key, result, scheduler.now() - now) } }
        if(started == null) { if(inFlightToken === token) inFlightToken = null; note("失败：没能发出请求"); return }
        // The callback may already have run inside request and cleared the token; then the handle
        // is not kept.
        if(inFlightToken === token) inFlight = started
    }
    // Success clears backoff, caches at most MAX_RESULTS items even when empty, and shows them
    // only if the key is still current. Each failure lengthens backoff via backoffMs.
    private fun deliver(key: Key, result: Result<List<String>>, elapsed: Long) { result.fold({ items -> note(AiPredictPolicy.asked(items.take(AiPredictPolicy.MAX_RESULTS).size, elapsed)); failures = 0; backoffUntil = 0L; val bounded = items.take(AiPredictPolicy.MAX_RESULTS); cache[key] = bounded; while(cache.size > AiPredictPolicy.CACHE_LIMIT) cache.remove(cache.keys.first()); if(current == key && bounded.isNotEmpty()) { shown = key; shownItems = bounded; show(bounded) } }, { failures += 1; backoffUntil = scheduler.now() + AiPredictPolicy.backoffMs(failures); note("失败：${AiPredictPolicy.reason(it)}") }) }
}
