/*
 * Blurs a Coil image bitmap by running three horizontal-then-vertical box-blur rounds over a copy,
 * which approximates a Gaussian blur. transform picks a radius from the short side and passes the
 * pixel data back and forth between two buffers, and both passes use the same sliding-sum scheme
 * and write opaque pixels.
 */
package com.dalrivo.shuiyue.data

import android.graphics.Bitmap
import coil.size.Size
import coil.transform.Transformation
import kotlin.ranges.coerceIn

/**
 * 高斯模糊转换：3 轮盒式模糊近似高斯，按图片短边自适应半径。
 * cacheKey 仅由强度决定。
 * 纯软实现，不依赖 RenderScript/RenderEffect。
 */
class BlurTransformation(private val strength: Int = 18) : Transformation {

    /**
     * The key depends only on strength, so a cached result for one strength is reused whatever the
     * image size.
     */
    override val cacheKey: String = "jh-gauss-$strength"

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        // Both branches make a new mutable ARGB_8888 copy, so the input bitmap is not modified.
        val out = if (input.config == Bitmap.Config.ARGB_8888) input.copy(Bitmap.Config.ARGB_8888, true)
        else input.copy(Bitmap.Config.ARGB_8888, true)
        val w = out.width
        val h = out.height
        // Images narrower or shorter than 3 pixels come back as the plain copy.
        if (w < 3 || h < 3) return out

        // 半径取短边的 1/22，限制在 [4, strength * 2]
        val radius = (minOf(w, h) / 22).coerceIn(4, strength * 2)
        // For a 440x300 image the radius is 300/22 = 13, inside [4, 36] at the default strength
        // 18.
        val pixels = IntArray(w * h)
        out.getPixels(pixels, 0, w, 0, 0, w, h)

        val tmp = IntArray(w * h)
        // 3 轮盒式模糊叠加 = 高斯近似
        repeat(3) {
            // Each round blurs pixels into tmp by rows, then tmp back into pixels by columns, so
            // the result ends in pixels.
            boxBlurHorizontal(pixels, tmp, w, h, radius)
            boxBlurVertical(tmp, pixels, w, h, radius)
        }
        out.setPixels(pixels, 0, w, 0, 0, w, h)
        return out
    }

    private fun boxBlurHorizontal(src: IntArray, dst: IntArray, w: Int, h: Int, radius: Int) {
        // The window spans 2*radius+1 pixels, 27 when radius is 13, and positions past the edge
        // are clamped so the edge pixel repeats.
        val div = radius * 2 + 1
        for (y in 0 until h) {
            var ti = y * w
            var rSum = 0
            var gSum = 0
            var bSum = 0
            // 初始化窗口
            for (x in -radius..radius) {
                val c = src[x.coerceIn(0, w - 1) + y * w]
                rSum += (c shr 16) and 0xFF
                gSum += (c shr 8) and 0xFF
                bSum += c and 0xFF
            }
            for (x in 0 until w) {
                // Alpha is dropped: each output is opaque and holds the window average, then the
                // sums slide right by removing x-radius and adding x+radius+1.
                dst[ti] = 0xFF shl 24 or ((rSum / div) shl 16) or ((gSum / div) shl 8) or (bSum / div)
                val oldX = (x - radius).coerceIn(0, w - 1)
                val newX = (x + radius + 1).coerceIn(0, w - 1)
                val oldC = src[oldX + y * w]
                val newC = src[newX + y * w]
                rSum += ((newC shr 16) and 0xFF) - ((oldC shr 16) and 0xFF)
                gSum += ((newC shr 8) and 0xFF) - ((oldC shr 8) and 0xFF)
                bSum += (newC and 0xFF) - (oldC and 0xFF)
                ti++
            }
        }
    }

    private fun boxBlurVertical(src: IntArray, dst: IntArray, w: Int, h: Int, radius: Int) {
        val div = radius * 2 + 1
        for (x in 0 until w) {
            var ti = x
            var rSum = 0
            var gSum = 0
            var bSum = 0
            for (y in -radius..radius) {
                val c = src[y.coerceIn(0, h - 1) * w + x]
                rSum += (c shr 16) and 0xFF
                gSum += (c shr 8) and 0xFF
                bSum += c and 0xFF
            }
            for (y in 0 until h) {
                // Same sliding window as the horizontal pass but down a column, with ti stepping
                // by w per row.
                dst[ti] = 0xFF shl 24 or ((rSum / div) shl 16) or ((gSum / div) shl 8) or (bSum / div)
                val oldY = (y - radius).coerceIn(0, h - 1)
                val newY = (y + radius + 1).coerceIn(0, h - 1)
                val oldC = src[oldY * w + x]
                val newC = src[newY * w + x]
                rSum += ((newC shr 16) and 0xFF) - ((oldC shr 16) and 0xFF)
                gSum += ((newC shr 8) and 0xFF) - ((oldC shr 8) and 0xFF)
                bSum += (newC and 0xFF) - (oldC and 0xFF)
                ti += w
            }
        }
    }
}
