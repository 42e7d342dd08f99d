/*
 * Holds restored settings paired with string keys, plus an ignored count.
 */
package app.tellerel.ime

data class RestorePlan(
    val values: List<Pair<String, RestoredSetting>>,
    val ignored: Int,
)
