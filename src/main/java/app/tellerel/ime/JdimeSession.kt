package app.tellerel.ime

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject

/**
 * A session backed by one native handle. Key, candidate, dictionary and
 * lexicon operations all go through this class.
 */
class JdimeSession private constructor(val handle: Long) {
  /** Native status from the most recent key/control operation. Only 0 means success. */
  var lastStatus: Int = JdimeCore.OK
    private set

  private val buffer: ByteBuffer =
      ByteBuffer.allocateDirect(8 * 1024).order(ByteOrder.LITTLE_ENDIAN)
  // One reused decoder for every snapshot read from the buffer.
  private val snapshot = Snapshot()

  // Reverse-lookup cache for single characters. Failed lookups are cached too
  // (null), so identical unknown characters do not repeatedly cross into C.
  private val reverseCharacterCache = HashMap<String, String?>()

  /** Key press via backend key code plus unicode codepoint. */
  fun keyDown(key: Int, codePoint: Int = 0, modifiers: Int = 0): Snapshot? =
      decode(JdimeCore.nativeKeyDown(handle, key, codePoint, modifiers, buffer))

  /** Key release via backend key code plus unicode codepoint. */
  fun keyUp(key: Int, codePoint: Int = 0, modifiers: Int = 0): Snapshot? =
      decode(JdimeCore.nativeKeyUp(handle, key, codePoint, modifiers, buffer))

  /** Delivers a character that does not correspond to a physical key. */
  fun character(ch: Char): Snapshot? = keyDown(JdimeCore.KEY_CHARACTER, ch.code, 0)

  fun selectCandidate(number: Int): Snapshot? =
      decode(JdimeCore.nativeSelectCandidate(handle, number, buffer))

  fun deleteCandidate(number: Int): Snapshot? =
      decode(JdimeCore.nativeDeleteCandidate(handle, number, buffer))

  fun reorderCandidate(from: Int, to: Int): Snapshot? =
      decode(JdimeCore.nativeReorderCandidate(handle, from, to, buffer))

  fun setState(which: Int, value: Int): Snapshot? =
      decode(JdimeCore.nativeSetState(handle, which, value, buffer))

  fun snapshot(): Snapshot? = decode(JdimeCore.nativeSnapshot(handle, buffer))

  // T9 digit disambiguation: one resolution per line, best first.
  fun t9Resolutions(digits: String, limit: Int = 8): List<T9Resolution> {
    val raw = JdimeCore.nativeT9Resolutions(handle, digits, limit) ?: return emptyList()
    return raw
        .lineSequence()
        .mapNotNull { line ->
          val parts = line.split('\t')
          if (parts.size < 3) return@mapNotNull null
          T9Resolution(
              parts[0],
              parts[1],
              parts[2].toLongOrNull() ?: 0L,
              parts.getOrNull(3)?.takeIf { it.isNotEmpty() } ?: parts[0],
          )
        }
        .toList()
  }

  fun abandonContext(): Boolean = JdimeCore.nativeAbandonContext(handle)

  fun flushUserData(): Int = JdimeCore.nativeFlushUserData(handle)

  /**
   * One native round trip for the user entries. The C side returns a "# "
   * header line with four counters/flags followed by one "code\tword" line per
   * entry; it is decoded locally.
   */
  fun userEntries(limit: Int = 200): UserEntries {
    val raw = JdimeCore.nativeUserEntries(handle, limit) ?: return UserEntries()
    val lines = raw.lineSequence().filter { it.isNotEmpty() }.toList()
    val header = lines.firstOrNull()?.removePrefix("# ")?.split(' ') ?: emptyList()
    return UserEntries(
        header.getOrNull(0)?.toIntOrNull() ?: 0,
        header.getOrNull(1)?.toIntOrNull() ?: 0,
        header.getOrNull(2)?.toIntOrNull() ?: 0,
        header.getOrNull(3) == "1",
        lines.drop(1).mapNotNull { line ->
          val parts = line.split('\t')
          if (parts.size == 2) parts[0] to parts[1] else null
        },
    )
  }

  /**
   * One page from the read-only base dictionary, including hidden entries.
   * Exposed as a query/cursor so the full base is never materialized.
   */
  fun systemDictionaryEntries(
      query: String,
      cursor: Long = 0,
      hiddenOnly: Boolean = false,
  ): SystemDictionaryResult {
    val raw =
        JdimeCore.nativeSystemDictionaryEntries(handle, query, cursor, 50, hiddenOnly)
            ?: throw IllegalStateException(JdimeCore.lastError)
    val root = JSONObject(raw)
    val array = root.getJSONArray("entries")
    val entries =
        (0 until array.length()).map { index ->
          val item = array.getJSONObject(index)
          SystemDictionaryEntry(
              item.getString("code"),
              item.getString("word"),
              item.getBoolean("hidden"),
          )
        }
    return SystemDictionaryResult(
        entries,
        if (root.isNull("next_cursor")) null else root.getLong("next_cursor"),
        root.getBoolean("query_required"),
    )
  }

  fun setSystemDictionaryHidden(entry: SystemDictionaryEntry, hidden: Boolean): Int =
      JdimeCore.nativeSetSystemDictionaryHidden(handle, entry.code, entry.word, hidden)

  private fun lexiconCommand(request: JSONObject): String =
      JdimeCore.nativeLexiconCommand(handle, request.toString())
          ?: throw IllegalStateException(JdimeCore.lastError.ifEmpty { "" })

  /** Structured lexicon listing: one JSON round trip, decoded here. */
  data class Lexicon(
      val shape: Boolean,
      val longWordRule: Boolean,
      val categories: List<LexiconCategory>,
      val entries: List<LexiconEntry>,
      val truncated: Boolean,
  ) {
    fun category(entry: LexiconEntry): LexiconCategory =
        categories.firstOrNull { it.id == entry.category } ?: categories.first()

    // An entry's own sentence flag wins, else its category's default.
    fun inSentence(entry: LexiconEntry): Boolean =
        entry.sentence ?: category(entry).sentenceDefault
  }

  data class LexiconCategory(
      val id: String,
      val name: String,
      val sentenceDefault: Boolean,
      val position: Int,
  )

  data class LexiconEntry(
      val code: String,
      val word: String,
      val category: String?,
      val sentence: Boolean?,
      val source: String?,
      val uses: Int,
  )

  fun lexicon(limit: Int = 20000, category: String? = null): Lexicon {
    val req = JSONObject().put("op", "list").put("limit", limit)
    if (category != null) req.put("category", category)
    val root = JSONObject(lexiconCommand(req))
    val categories = root.getJSONArray("categories")
    val entries = root.getJSONArray("entries")
    return Lexicon(
        shape = root.getBoolean("shape"),
        longWordRule = root.optBoolean("long_word_rule"),
        categories = (0 until categories.length()).map { i ->
          val c = categories.getJSONObject(i)
          LexiconCategory(
              c.getString("id"),
              c.getString("name"),
              c.getBoolean("sentence_default"),
              c.getInt("position"),
          )
        },
        entries = (0 until entries.length()).map { i ->
          val e = entries.getJSONObject(i)
          LexiconEntry(
              code = e.getString("code"),
              word = e.getString("word"),
              category = if (e.isNull("category")) null else e.getString("category"),
              sentence = if (e.isNull("sentence")) null else e.getBoolean("sentence"),
              source = if (e.isNull("source")) null else e.getString("source"),
              uses = e.optInt("uses"),
          )
        },
        truncated = root.optBoolean("truncated"),
    )
  }

  fun addLexiconEntry(code: String, word: String, category: String?) {
    val req = JSONObject()
        .put("op", "add").put("code", code).put("word", word)
        .put("category", category ?: JSONObject.NULL)
    lexiconCommand(req)
  }

  fun setEntryCategory(code: String, word: String, category: String?) {
    val req = JSONObject()
        .put("op", "set_category").put("code", code).put("word", word)
        .put("category", category ?: JSONObject.NULL)
    lexiconCommand(req)
  }

  fun setEntrySentence(code: String, word: String, sentence: Boolean?) {
    val req = JSONObject()
        .put("op", "set_sentence").put("code", code).put("word", word)
        .put("sentence", sentence ?: JSONObject.NULL)
    lexiconCommand(req)
  }

  fun defineCategory(id: String?, name: String, sentenceDefault: Boolean? = null): String {
    val req = JSONObject().put("op", "define_category").put("name", name)
    if (id != null) req.put("id", id)
    if (sentenceDefault != null) req.put("sentence_default", sentenceDefault)
    return JSONObject(lexiconCommand(req)).getString("id")
  }

  fun removeCategory(id: String) {
    val req = JSONObject().put("op", "remove_category").put("id", id)
    lexiconCommand(req)
  }

  /**
   * Adds a personal entry under [filter] when a category filter is shown, else under [category].
   * Returns the listing to show (that filter's entries), or null when the core refused.
   */
  fun addUser(code: String, word: String, category: String, filter: String?): Lexicon? = try {
    addLexiconEntry(code, word, filter ?: category)
    lexicon(5000, filter)
  } catch (_: Throwable) {
    null
  }

  /** Puts the exact code/word pair into [category]; returns the refreshed listing, null on failure. */
  fun tagCategoryExact(code: String, word: String, category: String): Lexicon? = try {
    setEntryCategory(code, word, category)
    lexicon(5000)
  } catch (_: Throwable) {
    null
  }

  /** The same-code group of the entry's code, or null when the core cannot answer. */
  @Suppress("UNUSED_PARAMETER")
  fun representativeSameCode(shape: Boolean, entry: LexiconEntry): SameCode? =
      runCatching { sameCode(entry.code) }.getOrNull()

  /** Same-code items with ownership flags, plus the hidden base renderings. */
  data class SameCode(
      val code: String,
      val items: List<Pair<String, Boolean>>,
      val hidden: List<String>,
      val manual: Boolean,
  )

  fun sameCode(code: String): SameCode {
    val req = JSONObject().put("op", "same_code").put("code", code)
    val root = JSONObject(lexiconCommand(req))
    val items = root.getJSONArray("items")
    val hidden = root.getJSONArray("hidden")
    return SameCode(
        code = code,
        items = (0 until items.length()).map { i ->
          val item = items.getJSONObject(i)
          item.getString("word") to item.getBoolean("mine")
        },
        hidden = (0 until hidden.length()).map { hidden.getString(it) },
        manual = root.optBoolean("manual"),
    )
  }

  fun setSameCodeOrder(code: String, words: List<String>) {
    val req = JSONObject()
        .put("op", "set_order").put("code", code).put("words", JSONArray(words))
    lexiconCommand(req)
  }

  fun resetSameCodeOrder(code: String) {
    lexiconCommand(JSONObject().put("op", "reset_order").put("code", code))
  }

  fun setSameCodeHidden(code: String, word: String, hidden: Boolean) {
    val req = JSONObject()
        .put("op", "set_hidden").put("code", code).put("word", word).put("hidden", hidden)
    lexiconCommand(req)
  }

  /** The "input" object of the prediction source, or null on any failure. */
  fun predictionSource(): JSONObject? = try {
    JSONObject(lexiconCommand(JSONObject().put("op", "prediction_source"))).optJSONObject("input")
  } catch (_: Throwable) {
    null
  }

  /**
   * Enrich a captured input snapshot with dictionary evidence. Inputs already
   * flagged "pinyin" are returned unchanged; on failure the input is returned.
   */
  fun predictionEvidence(input: JSONObject): JSONObject {
    if (input.optBoolean("pinyin")) return input
    return try {
      val req = JSONObject().put("op", "prediction_evidence").put("input", input)
      JSONObject(lexiconCommand(req))
    } catch (_: Throwable) {
      input
    }
  }

  /**
   * Tell the core the displayed prediction was committed. Returns the
   * "committed" flag of the reply, false on any failure.
   */
  fun commitPrediction(text: String, answer: Boolean = false): Boolean = try {
    val req = JSONObject().put("op", "commit_prediction").put("text", text).put("answer", answer)
    JSONObject(lexiconCommand(req)).optBoolean("committed")
  } catch (_: Throwable) {
    false
  }

  /** Derive a code for `word`; null when the core returns nothing or a blank code. */
  fun deriveUserEntryCode(word: String): String? =
      JdimeCore.nativeDeriveUserEntryCode(handle, word)?.takeIf { it.isNotBlank() }

  fun shapeInputEvidence(): ShapeInputEvidence? =
      ShapeInputEvidenceJson.parse(JdimeCore.nativeShapeInputEvidence(handle))

  /** Derive a code for the word using the captured input evidence. */
  fun deriveUserEntryCode(word: String, evidence: WordInputSnapshot): String? =
      JdimeCore.nativeDeriveUserEntryCodeWithInput(
              handle,
              word,
              ShapeInputEvidenceJson.encode(evidence),
          )
          ?.takeIf { it.isNotBlank() }

  /** Reverse lookup of a word's code; null when blank or not found. */
  fun reverseLookupCode(word: String): String? =
      JdimeCore.nativeReverseLookupCode(handle, word)?.takeIf { it.isNotBlank() }

  /** Converts a committed word to reverse character-code annotations. */
  fun reverseLookupCharacterCodes(word: String): String? =
      ReverseCharacterAnnotation.code(word) { character ->
        if (character !in reverseCharacterCache) {
          if (reverseCharacterCache.size >= 512) reverseCharacterCache.clear()
          reverseCharacterCache[character] = reverseLookupCode(character)
        }
        reverseCharacterCache[character]
      }

  fun exportLexiconText(format: Int, scheme: String): String? =
      JdimeCore.nativeExportLexiconText(handle, format, scheme)

  fun importLexiconText(format: Int, source: String): String? =
      JdimeCore.nativeImportLexiconText(handle, format, source)

  fun addUserEntry(code: String, word: String): Boolean =
      JdimeCore.nativeAddUserEntry(handle, code, word) == JdimeCore.OK

  fun promoteUserEntry(code: String, word: String): Boolean =
      JdimeCore.nativePromoteUserEntry(handle, code, word) == JdimeCore.OK

  fun removeUserEntry(code: String, word: String): Boolean =
      JdimeCore.nativeRemoveUserEntry(handle, code, word) == JdimeCore.OK

  fun close() = JdimeCore.close(handle)

  // Negative results are errors; -3 means a result is pending and may be fetched.
  private fun decode(result: Int): Snapshot? {
    if (result < 0) {
      lastStatus = result
      if (result == JdimeCore.ERR_BUFFER_TOO_SMALL) {
        val pendingLength = JdimeCore.nativePendingResult(handle, buffer)
        if (pendingLength >= 0) {
          lastStatus = JdimeCore.OK
          return snapshot.readFrom(buffer, pendingLength)
        }
      }
      return null
    }
    lastStatus = JdimeCore.OK
    return snapshot.readFrom(buffer, result)
  }

  fun takeCommand(): String? =
      JdimeCore.nativeSessionTakeCommand(handle)?.takeIf { it.isNotEmpty() }

  companion object {
    /** Id of the default personal-word category. */
    const val CATEGORY_USER = "user"

    fun open(
        root: String,
        table: String? = null,
        flags: Int = 0,
        pinyinRoot: String? = null,
    ): JdimeSession? {
      val handle = JdimeCore.open(root, table, flags, pinyinRoot)
      return if (handle == 0L) null else JdimeSession(handle)
    }
  }
}
