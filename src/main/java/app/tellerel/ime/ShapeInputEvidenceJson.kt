/*
 * Converts shape-input evidence to and from JSON using the keys word, code and character_codes.
 * Parse turns anything unusable into null. Encode writes either one evidence object or a snapshot
 * whose segments are wrapped in a segments array.
 */
package app.tellerel.ime

import org.json.JSONArray
import org.json.JSONObject

object ShapeInputEvidenceJson {
    fun parse(source: String?): ShapeInputEvidence? = try {
        // Null, the literal text null, or more than 65536 characters (64 * 1024) is refused before
        // any JSON parsing happens.
        if (source == null || source.length > 64 * 1024 || source == "null") null
        else JSONObject(source).let { value ->
            val codesArray = value.getJSONArray("character_codes")
            val evidence = ShapeInputEvidence(
                word = value.getString("word"),
                code = value.getString("code"),
                characterCodes = List(codesArray.length()) { codesArray.getString(it) }
            )
            // The parsed object is kept only if its own isValid check passes; otherwise parse
            // returns null.
            evidence.takeIf { it.isValid() }
        }
    } catch (_: Throwable) {
        // Malformed input yields no evidence instead of an exception.
       null
    }

    fun encode(evidence: ShapeInputEvidence): String = encodeObject(evidence).toString()

    fun encode(snapshot: WordInputSnapshot): String {
        val segments = JSONArray()
        snapshot.segments.forEach { segments.put(encodeObject(it)) }
        return JSONObject().put("segments", segments).toString()
    }

    private fun encodeObject(evidence: ShapeInputEvidence) = JSONObject()
        .put("word", evidence.word)
        .put("code", evidence.code)
        .put("character_codes", JSONArray(evidence.characterCodes))
}
