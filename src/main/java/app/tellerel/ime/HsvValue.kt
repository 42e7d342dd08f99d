package app.tellerel.ime

/** 纯 Kotlin HSV 数据类。
 * [hue] ∈ [0, 360)；[saturation] / [brightness] ∈ [0, 1]。 */
data class HsvValue(val hue: Float, val saturation: Float, val brightness: Float)
