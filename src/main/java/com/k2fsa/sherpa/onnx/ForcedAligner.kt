/*
 * Wraps a native forced aligner through JNI. Construction stores a handle that stream creation and
 * compute both pass to native code. release frees the handle.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

class ForcedAligner(assetManager: AssetManager? = null, config: ForcedAlignerConfig,) {
    /**
     * Zeroing ptr after delete means release and a later finalize free the native object only
     * once.
     */
    protected fun finalize() {
        if (ptr != 0L) {
            delete(ptr)
            ptr = 0
        }
    }

    fun release() = finalize()

    fun createStream(): OfflineStream {
        return OfflineStream(createStream(ptr))
    }

    fun compute(stream: OfflineStream, text: String): ForcedAlignmentResult {
        return compute(ptr, stream.ptr, text)
    }

    private external fun newFromAsset(
        assetManager: AssetManager,
        config: ForcedAlignerConfig
    ): Long

    private external fun newFromFile(
        config: ForcedAlignerConfig
    ): Long

    private external fun delete(ptr: Long)

    private external fun createStream(ptr: Long): Long

    private external fun compute(ptr: Long, streamPtr: Long, text: String): ForcedAlignmentResult

    private var ptr: Long

    /**
     * A zero handle means native creation failed, so construction throws IllegalArgumentException.
     */
    init {
        ptr = if (assetManager != null) {
            newFromAsset(assetManager, config)
        } else {
            newFromFile(config)
        }
        require(ptr != 0L) {
            "Invalid ForcedAlignerConfig: failed to create native ForcedAligner"
        }
    }

    companion object {
        /**
         * Loads the JNI library before any external call runs.
         */
        init {
            System.loadLibrary("sherpa-onnx-jni")
        }
    }
}
