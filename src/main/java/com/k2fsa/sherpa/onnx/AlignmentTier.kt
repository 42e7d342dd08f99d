/*
 * A named list of alignment intervals, also buildable from varargs.
 */
package com.k2fsa.sherpa.onnx

data class AlignmentTier(val name: String, val intervals: List<AlignmentInterval>) {
    constructor(name: String, vararg intervals: AlignmentInterval) : this(name, intervals.asList())
}
