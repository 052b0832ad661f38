/*
 * Holds the process-wide volatile flag for the no-image mode.
 */
package com.dalrivo.shuiyue.data

/**
 * 「不加载图片」模式开关。
 */
object ImagePolicy {
    @Volatile
    var noImage: Boolean = false
}
