/*
 * Turns Android's LocationManager into latitude/longitude pairs, and returns null when neither
 * fine nor coarse location permission is granted. lastKnown reads only cached points, while fresh
 * tries a recent GPS cache point, then a live GPS fix, then one network fix. Each live fix
 * registers a listener on the main looper and blocks the calling thread on a CountDownLatch until
 * a point arrives, the provider turns off, or the wait times out. If fresh runs on the main
 * thread, the callbacks cannot run while it waits, so each wait lasts its full timeout and yields
 * no point. Every point that fresh returns has passed isTrustworthy, which rejects mock points and
 * points whose accuracy exceeds a limit for their source.
 */
package com.dalrivo.shuiyue.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object GeoLocation {
    /**
     * Coarse permission alone is enough here, unlike hasFinePermission, which accepts only fine.
     */
    fun hasPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun hasFinePermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun manager(ctx: Context): LocationManager? =
        ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    fun isGpsEnabled(ctx: Context): Boolean {
        val lm = manager(ctx) ?: return false
        // runCatching turns any exception from the query into false.
        return runCatching { lm.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false)
    }

    /** 各 provider 缓存中时间最新的已知坐标，无权限或从未定位过返回 null */
    fun lastKnown(ctx: Context): Pair<Double, Double>? {
        if (!hasPermission(ctx)) return null
        val lm = manager(ctx) ?: return null
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
        var best: Location? = null
        providers.forEach { p ->
            val loc = runCatching { lm.getLastKnownLocation(p) }.getOrNull() ?: return@forEach
            // The newest point wins regardless of source, so a newer network fix beats an older
            // GPS one. On equal times, the provider earlier in the list is kept.
            if (best == null || loc.time > best!!.time) best = loc
        }
        return best?.let { Pair(it.latitude, it.longitude) }
    }

    /**
     * 获取新鲜坐标：先复用 [GPS_CACHE_MS] 内且可信的 GPS 缓存点，
     * 否则做一次 GPS fix，失败再退到网络定位。不使用 passive 来源。
     */
    fun fresh(ctx: Context, timeoutMs: Long = 20000L): Pair<Double, Double>? {
        if (!hasPermission(ctx)) return null
        val lm = manager(ctx) ?: return null

        // 最近的 GPS 点若在 10 min 内且可信，直接复用，省去一次 fix
        val recentGps = lastKnownLocation(lm, LocationManager.GPS_PROVIDER)
        // Example: a GPS point 9 minutes old with 50 m accuracy and no mock flag is returned
        // without starting GPS. At 11 minutes old, or at 1200 m accuracy, control falls through to
        // gpsFix.
        if (recentGps != null &&
            System.currentTimeMillis() - recentGps.time <= GPS_CACHE_MS &&
            isTrustworthy(recentGps, isGps = true)
        ) {
            return Pair(recentGps.latitude, recentGps.longitude)
        }

        gpsFix(lm, timeoutMs)?.let { return it }
        // Network is tried only when gpsFix gives null: GPS off, the request threw, no update
        // arrived, or the best point failed the trust check.
        return networkFix(lm)
    }

    /**
     * 原生 GPS 刷新：监听到精度达到 100 m 以内即提前返回，否则最多等待 [timeoutMs]；
     * provider 被关闭时也提前结束。取等待期间精度最好的点。
     */
    private fun gpsFix(lm: LocationManager, timeoutMs: Long): Pair<Double, Double>? {
        if (!runCatching { lm.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false)) {
            return null
        }
        val latch = CountDownLatch(1)
        var best: Location? = null
        val listener = object : LocationListener {
            override fun onLocationChanged(loc: Location) {
                // A smaller accuracy value means a tighter fix, so a later, worse update never
                // replaces an earlier, better one.
                if (best == null || loc.accuracy < best!!.accuracy) best = loc
                // Points above 100 m are still collected, but the wait continues until the
                // timeout.
                if (loc.accuracy <= 100f) latch.countDown()
            }

            override fun onProviderEnabled(provider: String) {}

            override fun onProviderDisabled(provider: String) {
                latch.countDown()
            }

            @Suppress("DEPRECATION")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }
        val started = runCatching {
            lm.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 1_000L, 0f, listener, Looper.getMainLooper(),
            )
            true
        }.getOrDefault(false)
        if (!started) {
            return null
        }
        // The result of await is ignored, so a timeout and an early release are handled alike.
        latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        runCatching { lm.removeUpdates(listener) }
        val got = best ?: return null
        // A best point that never reached 100 m can still pass if it is within 1000 m.
        if (!isTrustworthy(got, isGps = true)) return null
        return Pair(got.latitude, got.longitude)
    }

    /**
     * 网络定位兜底：单次请求，收到第一个点或 provider 被关闭即结束，最多等待 8 s。
     */
    private fun networkFix(lm: LocationManager): Pair<Double, Double>? {
        if (!runCatching { lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }.getOrDefault(false)) {
            return null
        }
        val latch = CountDownLatch(1)
        var out: Location? = null
        val listener = object : LocationListener {
            override fun onLocationChanged(loc: Location) {
                out = loc
                latch.countDown()
            }

            override fun onProviderEnabled(provider: String) {}

            override fun onProviderDisabled(provider: String) {
                latch.countDown()
            }

            @Suppress("DEPRECATION")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }
        val started = runCatching {
            lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, listener, Looper.getMainLooper())
            true
        }.getOrDefault(false)
        if (!started) {
            return null
        }
        // This fixed wait ignores the timeoutMs passed to fresh, so fresh can block for up to
        // timeoutMs plus 8 s.
        latch.await(8_000, TimeUnit.MILLISECONDS)
        runCatching { lm.removeUpdates(listener) }
        val got = out ?: return null
        if (!isTrustworthy(got, isGps = false)) return null
        return Pair(got.latitude, got.longitude)
    }

    private fun lastKnownLocation(lm: LocationManager, provider: String): Location? {
        return runCatching {
            @Suppress("MissingPermission")
            lm.getLastKnownLocation(provider)
        }.getOrNull()
    }

    /**
     * 校验一个 Location 是否可信：
     * - mock/fake provider 返回的必定拒；
     * - 精度阈值按来源区分（GPS ~1 km，network ~300 m）。
     */
    private fun isTrustworthy(loc: Location, isGps: Boolean): Boolean {
        // Any exception from the mock check counts as not mock.
        if (runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) loc.isMock else loc.isFromMockProvider
            }.getOrDefault(false)
        ) return false
        val thresh = if (isGps) MAX_GPS_ACCURACY_M else MAX_NET_ACCURACY_M
        // Example: a network point at 300 m passes and one at 301 m fails, while a GPS point
        // passes up to 1000 m.
        return loc.accuracy <= thresh
    }

    // GPS 缓存点的最长复用时间（10 min）
    private const val GPS_CACHE_MS = 10 * 60_000L
    private const val MAX_GPS_ACCURACY_M = 1000f
    private const val MAX_NET_ACCURACY_M = 300f
}
