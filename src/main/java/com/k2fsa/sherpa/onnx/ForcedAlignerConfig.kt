/*
 * Mutable settings handed to the native aligner when it is built.
 */
package com.k2fsa.sherpa.onnx

data class ForcedAlignerConfig(
    var modelDir: String = "",
    var lexicon: String = "",
    var options: ForcedAlignmentOptions = ForcedAlignmentOptions(),
    var debug: Boolean = false,
)
