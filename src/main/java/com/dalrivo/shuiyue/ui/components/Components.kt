/*
 * Shared Compose building blocks and text helpers for the app's screens. Cover art picks a
 * gradient from a seed-indexed palette and can layer a small thumbnail and then the main image on
 * top of it. BlurImage shows a /uploads/ thumbnail or a pulsing box until its painter succeeds,
 * and retries one fallback model on error; AvatarCircle builds on it and drops back to a colored
 * initial when both loads fail. The remaining helpers turn counts, prices and timestamps into
 * short Chinese display strings, and give group-chat speakers a tone color that depends on the
 * theme.
 */
package com.dalrivo.shuiyue.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.toColorInt
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import com.dalrivo.shuiyue.R
import com.dalrivo.shuiyue.data.AppItem
import com.dalrivo.shuiyue.data.ErrorBus
import com.dalrivo.shuiyue.data.ImageHost
import com.dalrivo.shuiyue.data.ImagePolicy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * Twelve palettes. paletteFor indexes this list by seed modulo its size, so adding, removing or
 * reordering entries changes the colors of every existing seed.
 */
val coverPalettes: List<CoverPalette> = listOf(
    CoverPalette(Color(0xFF3B2A6B), Color(0xFF7C4DFF), Color(0xFFFF8AC4), Color.White),
    CoverPalette(Color(0xFF0F3057), Color(0xFF1B7FA8), Color(0xFF5CE1E6), Color(0xFFEAFCFF)),
    CoverPalette(Color(0xFF4A1F2B), Color(0xFFB23A5B), Color(0xFFFFB199), Color(0xFFFFF3F0)),
    CoverPalette(Color(0xFF123B2F), Color(0xFF1F7A5C), Color(0xFF8FF0C0), Color(0xFFEFFFF7)),
    CoverPalette(Color(0xFF2B1A3D), Color(0xFF8E44AD), Color(0xFFF6A6FF), Color(0xFFFDF3FF)),
    CoverPalette(Color(0xFF3D2A12), Color(0xFFA8712A), Color(0xFFFFD98A), Color(0xFFFFF8E8)),
    CoverPalette(Color(0xFF141C33), Color(0xFF2F4B8F), Color(0xFF8AB4FF), Color(0xFFEEF4FF)),
    CoverPalette(Color(0xFF3A1520), Color(0xFFA32638), Color(0xFFFF8F6B), Color(0xFFFFF0EC)),
    CoverPalette(Color(0xFF0D2B33), Color(0xFF12808C), Color(0xFF7EF0E0), Color(0xFFECFFFF)),
    CoverPalette(Color(0xFF2A2440), Color(0xFF5B5BD6), Color(0xFFC3B6FF), Color(0xFFF2F0FF)),
    CoverPalette(Color(0xFF332012), Color(0xFF9C5A24), Color(0xFFFFC07A), Color(0xFFFFF4E6)),
    CoverPalette(Color(0xFF1B1F2A), Color(0xFF4B5563), Color(0xFFC9D4E5), Color(0xFFF5F8FF)),
)

/** 按 seed 取封面调色盘，同一 seed 始终同色。 */
fun paletteFor(seed: Int): CoverPalette {
    // abs keeps ordinary negative seeds in range, so seed -25 becomes 25 % 12 = 1, which is the
    // second palette.
    val i = abs(seed) % coverPalettes.size
    return coverPalettes[i]
}

/** 图片加载：未加载完成时先显示 /uploads/ 小图或脉冲占位；主图失败时改用 fallbackModel 重试一次。 */
@Composable
fun BlurImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    shape: Shape = RoundedCornerShape(0.dp),
    showPulse: Boolean = true,
    alignment: Alignment = Alignment.Center,
    alpha: Float = 1f,
    fallbackModel: Any? = null,
    onSuccess: ((AsyncImagePainter.State.Success) -> Unit)? = null,
    onError: ((AsyncImagePainter.State.Error) -> Unit)? = null,
) {
    // Keyed on both models, so passing a new model or fallback resets the component to try the
    // primary source first.
    var useFallback by remember(model, fallbackModel) { mutableStateOf(false) }
    // Once useFallback is set, the painter below is rebuilt for fallbackModel, which starts a
    // fresh load.
    val activeModel = if (useFallback && fallbackModel != null) fallbackModel else model
    val painter = rememberAsyncImagePainter(activeModel)
    val state = painter.state
    val loaded = state is AsyncImagePainter.State.Success
    val failed = state is AsyncImagePainter.State.Error
    // Runs each time the painter state changes, and ignores Loading and Empty. On the first Error
    // with a fallback available, it only switches the source. onError fires only when no fallback
    // exists or when the fallback has also failed.
    LaunchedEffect(state) {
        if (state is AsyncImagePainter.State.Success) {
            onSuccess?.invoke(state)
        } else if (state is AsyncImagePainter.State.Error) {
            if (!useFallback && fallbackModel != null) {
                useFallback = true
            } else {
                onError?.invoke(state)
            }
        }
    }
    // /uploads/ 下的图片先取 128 宽的缩略图作占位
    val placeholderUrl = remember(activeModel) {
        // Models that are not plain String URLs, such as ImageRequest objects, give an empty
        // string, so they get no thumbnail placeholder.
        val raw = (activeModel as? String) ?: ""
        var result = ""
        val idx = raw.indexOf("/uploads/")
        if (idx >= 0) {
            val fileName = raw.substring(idx + "/uploads/".length).substringBefore('?').substringAfterLast('/')
            val imageExts = setOf("png", "jpg", "jpeg", "webp", "gif", "bmp", "avif")
            // A file name without a dot gives an empty extension, so no placeholder is built for
            // it.
            val ext = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
            if (ext in imageExts) {
                result = raw.substring(0, idx) + "/uploads/w/128/" + fileName
            }
        }
        result
    }
    Box(modifier.clip(shape)) {
        // Placeholders exist only until the painter succeeds. A thumbnail URL takes priority over
        // the pulse, and the pulse stops once the load has failed, so a failed image leaves only
        // the clipped empty box.
        if (!loaded) {
            if (placeholderUrl.isNotBlank()) {
                AsyncImage(
                    model = placeholderUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    alignment = alignment,
                    contentScale = contentScale,
                )
            } else if (!failed && showPulse) {
                // Alpha moves between 0.35 and 0.7 over 900 ms and then reverses, repeating for as
                // long as the image is not loaded.
                val pulse by rememberInfiniteTransition(label = "imgPulse").animateFloat(
                    initialValue = 0.35f,
                    targetValue = 0.7f,
                    animationSpec = infiniteRepeatable(
                        tween(900, easing = FastOutSlowInEasing),
                        RepeatMode.Reverse,
                    ),
                    label = "pulse",
                )
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.linearGradient(
                            listOf(
                                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = pulse),
                                MaterialTheme.colorScheme.surface.copy(alpha = pulse),
                            ),
                        ),
                    ),
                )
            }
        }
        // Drawn after the placeholders, so it sits on top of them and covers them once its content
        // arrives.
        Image(
            painter = painter,
            contentDescription = contentDescription,
            modifier = Modifier.fillMaxSize(),
            alignment = alignment,
            contentScale = contentScale,
            alpha = alpha,
        )
    }
}

/** 渐变底色封面；有图时先显示低清缩略图，再加载主图。 */
@Composable
fun CoverArt(
    seed: Int,
    name: String,
    modifier: Modifier = Modifier,
    showInitial: Boolean = true,
    radiusDp: Dp = 18.dp,
    /** 封面图地址；为空或加载失败时只显示渐变底色。 */
    imageUrl: String? = null,
    /** 主图解码尺寸（px）。 */
    thumbPx: Int = 640,
    fullImage: Boolean = false,
    imageAlignment: Alignment = Alignment.Center,
) {
    // The a→b gradient of the palette is the base layer. It stays visible while images load, when
    // there is no URL, and after an error.
    val p = paletteFor(seed)
    val initial = name.trim().firstOrNull()?.toString()
    Box(
        modifier
            .clip(RoundedCornerShape(radiusDp))
            .background(Brush.linearGradient(listOf(p.a, p.b))),
    ) {
        // No-image mode leaves only the palette gradient.
        val src = imageUrl.takeUnless { ImagePolicy.noImage }
        if (!src.isNullOrBlank()) {
            val ctx = LocalContext.current
            // Both flags are keyed on src, so a new URL resets error and loaded status.
            var errored by remember(src) { mutableStateOf(false) }
            var loaded by remember(src) { mutableStateOf(false) }
            if (!errored) {
                // The 128-px thumbnail is composed only until the main image reports success, and
                // then it is removed. An error on the main image removes both layers, even if the
                // thumbnail had loaded.
                if (!loaded) {
                    // 先出低分辨率缩略图，主图加载完成前封面不只是纯渐变
                    AsyncImage(
                        model = ImageRequest.Builder(ctx).data(ImageHost.thumb(src, 128))
                            .crossfade(false).build(),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        alignment = imageAlignment,
                        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(radiusDp)),
                    )
                }
                // The main request is stacked above the thumbnail. Its decode width comes from
                // thumbPx through ImageHost.thumb, with 640 as the default.
                AsyncImage(
                    model = ImageRequest.Builder(ctx).data(ImageHost.thumb(src, thumbPx))
                        .crossfade(false)
                        .build(),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    alignment = imageAlignment,
                    modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(radiusDp)),
                    onSuccess = { loaded = true },
                    onError = { errored = true },
                )
            }
        }
    }
}

/** 头像：有图显示图片，否则显示首字或生成中提示。 */
@Composable
fun AvatarCircle(
    name: String,
    colorHex: String,
    size: Dp = 44.dp,
    imageUrl: String? = null,
    generatingPortrait: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // A colorHex that toColorInt cannot parse falls back to the theme's primary color.
    val color = runCatching { Color(colorHex.toColorInt()) }.getOrElse { MaterialTheme.colorScheme.primary }
    val avatarRequest = remember(imageUrl, size) {
        val raw = imageUrl.orEmpty()
        // Only /uploads/ URLs are rewritten to a sized variant. The width is twice the dp value,
        // clamped to 64–512: 44.dp requests 88, 20.dp requests 64 and 300.dp requests 512. Other
        // URLs are used as given.
        if (raw.contains("/uploads/")) ImageHost.avatar(raw, (size.value * 2).toInt().coerceIn(64, 512)) else raw
    }
    val hasImage = avatarRequest.isNotBlank()
    // Keyed on the computed request, so changing the URL or the size clears an earlier failure.
    var imageFailed by remember(avatarRequest) { mutableStateOf(false) }
    // This turns false only after BlurImage has also failed on the fallback. The background then
    // switches to the color gradient and the initial is shown.
    val imageReady = hasImage && !imageFailed
    Box(
        modifier.size(size).clip(CircleShape).then(
            if (imageReady) {
                // Neutral backing shown behind the photo while it loads or when it has transparent
                // areas.
                Modifier.background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f))
            } else {
                Modifier.background(Brush.linearGradient(listOf(color.copy(alpha = 0.9f), color.copy(alpha = 0.55f))))
            },
        ),
        contentAlignment = Alignment.Center,
    ) {
        // The original imageUrl is passed as the fallback, so a missing size variant still loads
        // the full image.
        if (imageReady) {
            // 尺寸变体加载失败时回落到原图地址。
            BlurImage(
                model = avatarRequest,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                showPulse = false,
                modifier = Modifier.fillMaxSize(),
                fallbackModel = imageUrl,
                onError = { imageFailed = true },
            )
        } else if (generatingPortrait && !hasImage) {
            // The "generating" label appears only when there is no image URL at all. A URL that
            // failed to load shows the initial instead. Its font and line height scale with size;
            // 44.dp gives about 7.9 sp text.
            Text(
                "AI\n生成中",
                color = Color.White,
                fontSize = (size.value * 0.18f).sp,
                fontWeight = FontWeight.Medium,
                lineHeight = (size.value * 0.22f).sp,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            )
        } else {
            // Uses the first character of the trimmed name, or "镜" when the name is blank.
            val char = name.trim().take(1).ifBlank { "镜" }
            Text(char, color = Color.White, fontSize = (size.value * 0.40f).sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** 圆角标签。 */
@Composable
fun TagPill(text: String, modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) is a percentage, which gives the pill fully rounded ends at any
    // height.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f),
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Title with an optional subtitle on the left and an optional action at the far right. A blank
 * subtitle is left out rather than taking up space.
 */
@Composable
fun SectionHeader(title: String, subtitle: String = "", action: (@Composable () -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // weight(1f) lets the text column take all the width the action does not need, which
        // pushes the action to the end of the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            if (subtitle.isNotBlank()) {
                Text(
                    subtitle,
                    modifier = Modifier.padding(top = 2.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        action?.invoke()
    }
}

@Composable
fun LoadingBox(modifier: Modifier = Modifier, label: String = "正在加载…") {
    // Centered block of the theme-matched logo, a small spinner and a label, with fixed spacing.
    Column(
        modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 品牌 logo + 小号转圈指示器
        Image(
            painter = painterResource(appLogoRes()),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier.size(76.dp).clip(RoundedCornerShape(14.dp)),
        )
        Spacer(Modifier.height(12.dp))
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(10.dp))
        Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Centered placeholder with a muted cloud-off icon. The message line appears only when it is not
 * blank.
 */
@Composable
fun EmptyState(title: String, message: String = "", modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxWidth().padding(36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Outlined.CloudOff, contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
            modifier = Modifier.size(34.dp),
        )
        Spacer(Modifier.height(10.dp))
        Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (message.isNotBlank()) {
            Text(message, modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f))
        }
    }
}

@Composable
fun ErrorBanner(message: String, modifier: Modifier = Modifier) {
    // A blank message returns before any UI or toast is created.
    if (message.isBlank()) return
    // 错误信息同时以全局 Toast 提示；Toast 失败时交给 ErrorBus。
    LaunchedEffect(message) {
        try {
            ToastCenter.show(message, true)
        } catch (e: Exception) {
            ErrorBus.show(e.message ?: "网络异常，请稍后重试")
        }
    }
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Text(
            message,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onErrorContainer,
        )
    }
}

/** 把 18230 → "1.8万"、38911 → "3.9万"。 */
fun formatCount(n: Long): String = when {
    // Locale.US keeps the decimal point as ".". For example, 18230 / 10000 = 1.823 gives "1.8万",
    // 150,000,000 gives "1.5亿", and values below 10,000 print as plain integers.
    n >= 100_000_000 -> String.format(Locale.US, "%.1f亿", n / 1e8)
    n >= 10_000 -> String.format(Locale.US, "%.1f万", n / 10_000.0)
    else -> n.toString()
}

/**
 * Below 100,000,000 the full number is shown with grouping, so 1234567 gives "1,234,567". From
 * that value up, the 亿 form of formatCount is used.
 */
fun formatPoints(n: Long): String = if (n >= 100_000_000) formatCount(n) else String.format(Locale.CHINA, "%,d", n)

/**
 * Whole values drop the decimals (12.0 gives "12"), while others keep exactly two (12.5 gives
 * "12.50").
 */
fun formatPrice(v: Double): String = if (v % 1.0 == 0.0) v.toInt().toString() else String.format(Locale.US, "%.2f", v)

fun formatTime(ts: Long): String {
    // Zero or negative timestamps are treated as missing and render as an empty string.
    if (ts <= 0L) return ""
    val now = Date(); val t = Date(ts)
    // "Same day" is decided by comparing yyyyMMdd strings in the device's default time zone. Today
    // gives "14:05" and any other day gives "3/7 14:05", without a year.
    val sameDay = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(now) == SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(t)
    val hm = SimpleDateFormat("HH:mm", Locale.CHINA).format(t)
    return if (sameDay) hm else SimpleDateFormat("M/d HH:mm", Locale.CHINA).format(t)
}

fun formatDate(ts: Long): String {
    if (ts <= 0L) return ""
    // Full minute-precision timestamp in the default time zone, with an empty string for
    // non-positive input.
    return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(ts))
}

/** 一行式统计文本（评分、热度、开聊次数）。 */
fun appMetaLine(app: AppItem): String {
    // Each field appears only when it is positive. Parts are joined with two spaces, so an app
    // with all zeros gives an empty string.
    val parts = mutableListOf<String>()
    if (app.rating > 0) parts.add("评分 ${app.rating}")
    if (app.heat > 0) parts.add("热度 ${formatCount(app.heat)}")
    if (app.uses > 0) parts.add("${formatCount(app.uses)} 次开聊")
    return parts.joinToString("  ")
}

// ---------------------------------------------------------------------------
// 群聊说话人颜色
// ---------------------------------------------------------------------------

/** 固定 20 个色调：深色主题用色。 */
private val toneDark: Map<String, String> = mapOf(
    "rose" to "#FF9DB8", "blossom" to "#FFA8D5", "orchid" to "#E5A4F0", "coral" to "#FF9E8A",
    "lilac" to "#C9A7FF", "peach" to "#FFB59E", "fuchsia" to "#F2A3D6", "plum" to "#DFA2E8",
    "blue" to "#8AB4FF", "sky" to "#7FD3FF", "cyan" to "#6FDCEC", "mint" to "#7FE3AB",
    "indigo" to "#A3B1FF", "steel" to "#A9C6E2", "jade" to "#5FD0A8", "navy" to "#95B8F7",
    "amber" to "#FFC078", "lime" to "#B6E07A", "sand" to "#E6CF8A", "aqua" to "#79DCD0",
)
/**
 * Uses the same 20 keys as toneDark, with darker shades meant for readability on light
 * backgrounds. speakerColor picks one of the two maps from isDark.
 */
private val toneLight: Map<String, String> = mapOf(
    "rose" to "#C2185B", "blossom" to "#AD1457", "orchid" to "#8E24AA", "coral" to "#D84315",
    "lilac" to "#6A1B9A", "peach" to "#BF360C", "fuchsia" to "#A1147A", "plum" to "#7B1FA2",
    "blue" to "#1565C0", "sky" to "#0277BD", "cyan" to "#00695C", "mint" to "#2E7D32",
    "indigo" to "#283593", "steel" to "#37474F", "jade" to "#1B5E20", "navy" to "#1A237E",
    "amber" to "#E65100", "lime" to "#558B2F", "sand" to "#8D6E00", "aqua" to "#00695C",
)

fun speakerColor(name: String, gender: String, tone: String, isDark: Boolean): Color {
    // A tone that names a key in the chosen map wins outright, whatever the name or gender.
    val tones = if (isDark) toneDark else toneLight
    val tk = tones[tone] ?: run {
        // Hash picks draw only from these 16 tones. amber, lime, sand and aqua are reachable only
        // through an explicit tone.
        val female = listOf("rose", "blossom", "orchid", "coral", "lilac", "peach", "fuchsia", "plum")
        val male = listOf("blue", "sky", "cyan", "mint", "indigo", "steel", "jade", "navy")
        // Gender "f" or "m" narrows the pool to 8 tones. Any other value uses all 16, female tones
        // first.
        val candidates = when (gender) { "f" -> female; "m" -> male; else -> female + male }
        var hash = 0
        // A 31-multiplier string hash, masked to non-negative at every step so the modulo below
        // stays a valid index. For name "A" the hash is 65, which gives index 1 in every pool:
        // "blossom" for f or for the combined list, and "sky" for m. An empty name gives hash 0,
        // the first entry.
        name.forEach { hash = (hash * 31 + it.code) and 0x7fffffff }
        tones[candidates[hash % candidates.size]] ?: "#E8B4C8"
    }
    // If the hex string cannot be parsed, the fixed pink #E8B4C8 is used instead.
    return runCatching { Color(tk.toColorInt()) }.getOrDefault(Color(0xFFE8B4C8))
}

/** 按当前背景明暗选择品牌 logo 资源。 */
@Composable
fun appLogoRes(): Int = if (MaterialTheme.colorScheme.background.luminance() < 0.5f) R.drawable.logo else R.drawable.logo_dark
