/*
 * Hosts the app's single Compose screen and the lifecycle hooks around it. On creation it shows
 * any crash message passed in the intent, asks for notification and location permission, applies
 * the stored language, AI-translation and no-image settings, and then builds the UI. The theme
 * mode and font scale are kept in remembered state and handed to MainContent so the UI can change
 * them and recompose live. When the activity comes to the front, it refreshes notifications and
 * may send a new location report, while onResume and onPause keep AppVisibility in step. One-time
 * prompts are controlled by flags stored in the "dalrivo.session" preferences.
 */
package com.dalrivo.shuiyue

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.dalrivo.shuiyue.data.AppVisibility
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.GeoLocation
import com.dalrivo.shuiyue.data.ImagePolicy
import com.dalrivo.shuiyue.data.L10n
import com.dalrivo.shuiyue.data.MessageNotifier
import com.dalrivo.shuiyue.data.PermissionHelper
import com.dalrivo.shuiyue.ui.theme.DalrivoTheme

class MainActivity : ComponentActivity() {

    /**
     * The grant result is ignored. Only requestNotificationPermission uses this launcher, and it
     * is registered as a field so registration happens before the activity starts.
     */
    private val notifPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    private val locationPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            val fine = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true
            if (fine) (application as DalrivoApp).reportLocationAsync()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // 上次崩溃信息：交给 ErrorBus 提示
        intent?.getStringExtra("crash_message")?.takeIf { it.isNotBlank() }?.let { ErrorBus.show(it) }
        ensureNotifyPermission()
        ensureLocationPermission()
        // The stored language, AI-translation switch and no-image mode, put in force as their setters do.
        with((application as DalrivoApp).container.session) {
            L10n.loadPack(this@MainActivity)
            // The language is assigned only when it changes, so an unchanged language does not
            // re-run its setter.
            L10n.resolve(languageMode).let { if (L10n.language != it) L10n.language = it }
            L10n.aiTranslate = aiTranslate
            ImagePolicy.noImage = noImageMode
        }
        setContent {
            val container = (application as DalrivoApp).container
            // The session is read only on the first composition. Later changes reach the theme
            // only through these state holders.
            val themeMode = remember { mutableStateOf(container.session.themeMode) }
            val fontScale = remember { mutableFloatStateOf(container.session.fontScale) }
            // For example, "dark" gives true and "light" gives false. Any other value, including
            // blank, follows the system setting.
            val dark = when (themeMode.value) {
                "dark" -> true
                "light" -> false
                else -> isSystemInDarkTheme()
            }
            DalrivoTheme(darkTheme = dark, fontScale = fontScale.floatValue) {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    MainContent(container, this, themeMode, fontScale)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Any failure is swallowed so that the location check below still runs.
        runCatching { MessageNotifier.refresh(this) }
        // 已登录且已有定位权限 → 回到前台距上次上报超过 15 分钟则再报一次
        runCatching {
            val app = application as DalrivoApp
            if (app.container.session.token.isNotBlank() && GeoLocation.hasFinePermission(this)) {
                val sp = getSharedPreferences("dalrivo.session", MODE_PRIVATE)
                val last = sp.getLong("geo_report_at", 0L)
                // The limit is 900000 ms. A missing timestamp reads as 0, so the first foreground
                // after login always reports.
                if (System.currentTimeMillis() - last > 15 * 60 * 1000L) {
                    // The time is saved before reporting, so a report that fails still waits
                    // another 15 minutes before the next try.
                    sp.edit().putLong("geo_report_at", System.currentTimeMillis()).apply()
                    app.reportLocationAsync()
                }
            }
        }
    }

    /** 登录后申请定位权限（没权限时只询问一次），授权后上报地理位置。 */
    private fun ensureLocationPermission() {
        val container = (application as DalrivoApp).container
        // Logged-out users are neither prompted nor flagged, so they can be asked after they log
        // in.
        if (container.session.token.isBlank()) return
        if (GeoLocation.hasFinePermission(this)) return            // 已授权
        val sp = getSharedPreferences("dalrivo.session", MODE_PRIVATE)
        if (sp.getBoolean("loc_perm_asked_v357", false)) return   // 已询问过，不再弹
        // The flag is set before launching, so a dismissed or failed prompt is never shown again.
        sp.edit().putBoolean("loc_perm_asked_v357", true).apply()
        runCatching {
            locationPermLauncher.launch(arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ))
        }
    }

    override fun onResume() {
        super.onResume()
        AppVisibility.foreground = true
    }

    override fun onPause() {
        // The flag is cleared before super.onPause, so it is true only between onResume and
        // onPause.
        AppVisibility.foreground = false
        super.onPause()
    }

    /**
     * 主动申请通知权限。
     *  · Android 13+：系统弹窗让用户确认；用户之前若【拒绝过且勾了“不再询问”】，系统不会再弹窗，
     *    此时改为跳系统通知设置页（用户可手动开）。
     *  · Android 12 及以下无运行时权限：直接打开系统通知设置页。
     */
    internal fun requestNotificationPermission() {
        // API 33 is Android 13, the first version with the POST_NOTIFICATIONS runtime permission.
        if (Build.VERSION.SDK_INT < 33) {
            // 老版本无运行时通知权限，直接去系统设置
            PermissionHelper.openNotificationSettings(this)
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) return // 已授权，什么都不用做
        val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
            this, Manifest.permission.POST_NOTIFICATIONS
        )
        val sp = getSharedPreferences("dalrivo.session", MODE_PRIVATE)
        // This key is separate from ensureNotifyPermission's "notify_perm_asked", so the first
        // explicit request still shows the dialog even if one was asked at startup.
        val hasAsked = sp.getBoolean("notify_perm_asked2", false)
        // There are three cases. On the first call, hasAsked is false, so the dialog is shown.
        // After one denial, the rationale is true, so the dialog is shown again. Once the denial
        // is permanent, the rationale is false while hasAsked is true, so the settings page opens.
        if (!shouldShowRationale && hasAsked) {
            // 已被系统永久拒绝 → 弹窗不再生效，去系统设置
            PermissionHelper.openNotificationSettings(this)
            return
        }
        sp.edit().putBoolean("notify_perm_asked2", true).apply()
        runCatching { notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) }
    }

    private fun ensureNotifyPermission() {
        // Unlike requestNotificationPermission, older versions return here without opening
        // settings.
        if (Build.VERSION.SDK_INT < 33) return
        // 仅在用户没关闭通知时才询问（开关关则不申请）
        val container = (application as DalrivoApp).container
        if (!container.session.notifyEnabled) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) return
        // 只询问一次
        val sp = getSharedPreferences("dalrivo.session", MODE_PRIVATE)
        if (sp.getBoolean("notify_perm_asked", false)) return
        sp.edit().putBoolean("notify_perm_asked", true).apply()
        runCatching {
            // The platform call is used here, so the result does not go through notifPermLauncher.
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001
            )
        }
    }
}
