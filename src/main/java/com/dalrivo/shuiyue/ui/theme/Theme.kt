/*
 * Builds the app's Material 3 theme. It picks one of two fixed color schemes from darkTheme,
 * builds a sans-serif type scale multiplied by fontScale, and sets fixed corner sizes for the
 * shapes. It also registers a side effect that makes the hosting Activity's status and navigation
 * bars transparent and matches their icon contrast to the chosen scheme. The top-level Moon, Ink
 * and C colors are plain constants that callers use directly rather than through MaterialTheme.
 */
package com.dalrivo.shuiyue.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/**
 * Any color role not named here keeps the value darkColorScheme gives it by default.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF9DB2FF),
    onPrimary = Color(0xFF18234F),
    primaryContainer = Color(0xFF2A3560),
    onPrimaryContainer = Color(0xFFE4E9FF),
    secondary = Color(0xFF7CD0FF),        // 冰蓝
    onSecondary = Color(0xFF06303D),
    secondaryContainer = Color(0xFF173A4D),
    onSecondaryContainer = Color(0xFFD6F3FF),
    tertiary = Color(0xFFF5A6D6),
    onTertiary = Color(0xFF44122F),
    tertiaryContainer = Color(0xFF4A2439),
    onTertiaryContainer = Color(0xFFFFD8EC),
    background = Color(0xFF0B1020),
    onBackground = Color(0xFFEDF1FF),
    surface = Color(0xFF141A2E),
    onSurface = Color(0xFFEDF1FF),
    surfaceVariant = Color(0xFF1F2740),
    onSurfaceVariant = Color(0xFFA6AEC8),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF3B0908),
    outline = Color(0xFF38415E),
    outlineVariant = Color(0xFF242C45),
)

/**
 * Sets the same roles as DarkColors, so switching darkTheme replaces every listed role and leaves
 * the rest to lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF5B7CFA),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE8EBFF),
    onPrimaryContainer = Color(0xFF1D2A66),
    secondary = Color(0xFF35B6F5),        // 冰蓝
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFDFF4FF),
    onSecondaryContainer = Color(0xFF083A4A),
    tertiary = Color(0xFFF07AC0),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFDE6F3),
    onTertiaryContainer = Color(0xFF4A1230),
    background = Color(0xFFF7F8FE),
    onBackground = Color(0xFF1A1F3D),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1A1F3D),
    surfaceVariant = Color(0xFFEDF0FB),
    onSurfaceVariant = Color(0xFF636B8A),
    error = Color(0xFFB3261E),
    onError = Color.White,
    outline = Color(0xFFD7DCEF),
    outlineVariant = Color(0xFFE8ECF8),
)

/**
 * 墨色版式：字号与行高皆按 scale 缩放；强调用字重与阶距，不用彩色。
 */
private fun inkTypography(scale: Float): Typography {
    // Multiplies both size and line height by the same factor, so their ratio stays fixed. For
    // example, scale 1.2 turns bodyLarge's 15sp over 25sp into 18sp over 30sp. Because sp already
    // follows the system font setting, this scale compounds with it.
    fun s(v: Float) = v.sp * scale
    val f = FontFamily.SansSerif
    // Body styles and labelSmall leave fontWeight unset, while every other style names one.
    return Typography(
        displayLarge = TextStyle(fontFamily = f, fontWeight = FontWeight.Bold, fontSize = s(28f), lineHeight = s(35f)),
        displayMedium = TextStyle(fontFamily = f, fontWeight = FontWeight.Bold, fontSize = s(24f), lineHeight = s(31f)),
        displaySmall = TextStyle(fontFamily = f, fontWeight = FontWeight.Bold, fontSize = s(21f), lineHeight = s(28f)),
        headlineLarge = TextStyle(fontFamily = f, fontWeight = FontWeight.Bold, fontSize = s(22f), lineHeight = s(29f)),
        headlineMedium = TextStyle(fontFamily = f, fontWeight = FontWeight.Bold, fontSize = s(19f), lineHeight = s(26f)),
        headlineSmall = TextStyle(fontFamily = f, fontWeight = FontWeight.SemiBold, fontSize = s(17f), lineHeight = s(24f)),
        titleLarge = TextStyle(fontFamily = f, fontWeight = FontWeight.Bold, fontSize = s(17f), lineHeight = s(24f)),
        titleMedium = TextStyle(fontFamily = f, fontWeight = FontWeight.SemiBold, fontSize = s(15f), lineHeight = s(21f)),
        titleSmall = TextStyle(fontFamily = f, fontWeight = FontWeight.Medium, fontSize = s(13.5f), lineHeight = s(19f)),
        bodyLarge = TextStyle(fontFamily = f, fontSize = s(15f), lineHeight = s(25f)),
        bodyMedium = TextStyle(fontFamily = f, fontSize = s(14f), lineHeight = s(22f)),
        bodySmall = TextStyle(fontFamily = f, fontSize = s(12f), lineHeight = s(18f)),
        labelLarge = TextStyle(fontFamily = f, fontWeight = FontWeight.Medium, fontSize = s(13.5f), lineHeight = s(19f)),
        labelMedium = TextStyle(fontFamily = f, fontWeight = FontWeight.Medium, fontSize = s(12f), lineHeight = s(17f)),
        labelSmall = TextStyle(fontFamily = f, fontSize = s(11f), lineHeight = s(16f)),
    )
}

val MoonRose = Color(0xFFE8B4C8)
val MoonBlue = Color(0xFF8FB8FF)
val MoonViolet = Color(0xFFC9A7FF)
val InkDeep = Color(0xFF0B0E17)

/** 状态色（负数/失败用 danger，正数/成功用 success），同样不随主题变化。 */
object C {
    // Holds the same value as LightColors.error.
    val danger = Color(0xFFB3261E)
    val success = Color(0xFF2E7D32)
}

/**
 * With the defaults, the theme follows the system dark setting and fontScale 1 keeps the listed
 * sizes.
 */
@Composable
fun DalrivoTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    fontScale: Float = 1f,
    content: @Composable () -> Unit,
) {
    val colorScheme = if (darkTheme) DarkColors else LightColors
    val view = LocalView.current
    // isInEditMode is true in the layout preview, which has no real Activity window to change, so
    // the bar setup is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition of this function, so the bar settings
        // are applied again whenever darkTheme changes.
        SideEffect {
            // The as? cast gives null when the view's context is not itself an Activity, such as a
            // wrapped context. In that case the system bars are left as they were.
            val window = (view.context as? Activity)?.window
            if (window != null) {
                // 状态栏/导航栏完全透明；浅色主题下系统栏图标用深色
                window.statusBarColor = android.graphics.Color.TRANSPARENT
                window.navigationBarColor = android.graphics.Color.TRANSPARENT
                // Takes the window and the view, and sets icon contrast for both bars from the
                // same darkTheme value.
                val insetsController = WindowCompat.getInsetsController(window, view)
                insetsController.isAppearanceLightStatusBars = !darkTheme
                insetsController.isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }

    // inkTypography and the Shapes are rebuilt on each recomposition of this function, so a new
    // fontScale takes effect the next time DalrivoTheme recomposes.
    MaterialTheme(
        colorScheme = colorScheme,
        shapes = Shapes(
            extraSmall = RoundedCornerShape(6.dp),
            small = RoundedCornerShape(8.dp),
            medium = RoundedCornerShape(10.dp),
            large = RoundedCornerShape(12.dp),
            extraLarge = RoundedCornerShape(16.dp),
        ),
        typography = inkTypography(fontScale),
        content = content,
    )
}
