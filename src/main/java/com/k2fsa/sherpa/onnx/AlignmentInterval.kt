/*
 * One labelled span of an alignment, from start to end.
 */
package com.k2fsa.sherpa.onnx

data class AlignmentInterval(val start: Float, val end: Float, val text: String) {
}
