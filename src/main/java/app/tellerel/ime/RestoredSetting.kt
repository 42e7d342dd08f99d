/*
 * Typed values a restored setting may hold: boolean, int, float or string.
 */
package app.tellerel.ime

sealed class RestoredSetting {
    data class BooleanValue(val value: Boolean) : RestoredSetting()

    data class IntValue(val value: Int) : RestoredSetting()

    data class FloatValue(val value: Float) : RestoredSetting()

    data class StringValue(val value: String) : RestoredSetting()
}
