// Stand-in for ML Kit's download conditions (see stubs/mlkit/.../Translation.kt).
package com.google.mlkit.common.model

class DownloadConditions private constructor() {
    class Builder {
        fun build() = DownloadConditions()
    }
}
