// Stand-in for MediaPipe's task options: no model is loaded, so the path and delegate go unused.
package com.google.mediapipe.tasks.core

enum class Delegate { CPU, GPU }

class BaseOptions private constructor() {
    class Builder {
        fun setModelAssetPath(path: String) = this
        fun setDelegate(delegate: Delegate) = this
        fun build() = BaseOptions()
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
