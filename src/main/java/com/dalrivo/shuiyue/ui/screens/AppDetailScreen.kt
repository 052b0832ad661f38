/*
 * Renders one work's detail page from AppDetailViewModel. While loading it shows a spinner, and
 * with no work it shows an error banner. Otherwise it shows a scrolling column: cover, stats,
 * actions, tags, text sections, an HTML detail, characters, a cost line and a 1–10 rating row.
 * Each button or rating cell calls the view model, and the page redraws from its app, loading,
 * busy and error state. The HTML detail is shown in a WebView with injected CSS and script, and
 * its height comes from two things: an open flag sent back through the JhOverlay bridge, and a
 * content height measured once the page finishes loading.
 */
package com.dalrivo.shuiyue.ui.screens

import android.annotation.SuppressLint
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.dalrivo.shuiyue.data.Currency
import com.dalrivo.shuiyue.data.ImageHost
import com.dalrivo.shuiyue.data.L10n
import com.dalrivo.shuiyue.ui.components.AvatarCircle
import com.dalrivo.shuiyue.ui.components.CoverArt
import com.dalrivo.shuiyue.ui.components.ErrorBanner
import com.dalrivo.shuiyue.ui.components.L10nBridge
import com.dalrivo.shuiyue.ui.components.LoadingBox
import com.dalrivo.shuiyue.ui.components.SectionHeader
import com.dalrivo.shuiyue.ui.components.TagPill
import com.dalrivo.shuiyue.ui.components.Text
import com.dalrivo.shuiyue.ui.components.formatCount
import com.dalrivo.shuiyue.ui.components.formatPrice
import com.dalrivo.shuiyue.ui.components.l10nBridgeScript
import com.dalrivo.shuiyue.ui.vm.AppDetailViewModel
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppDetailScreen(
    vm: AppDetailViewModel,
    onBack: () -> Unit,
    onStartChat: (Long) -> Unit,
    onOpenUser: (Long) -> Unit = {}
) {
    // The work is read once per composition, so every section below reflects the same snapshot of
    // vm.app.
    val app = vm.app
    var menuOpen by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(app?.name ?: "作品", maxLines = 1) },
                navigationIcon = { IconButton(onBack) { Icon(Icons.Default.ArrowBack, "back") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background.copy(0.94f))
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { inner ->
        if (vm.loading) { Box(Modifier.fillMaxSize().padding(inner), Alignment.Center) { LoadingBox() }; return@Scaffold }
        // The loading check runs first, so a null app while loading still shows the spinner. With
        // no app and a blank error, the fixed not-found message is shown instead of an empty
        // banner.
        if (app == null) { Box(Modifier.fillMaxSize().padding(inner), Alignment.Center) { ErrorBanner(vm.error.ifBlank { "作品不存在或已下架" }) }; return@Scaffold }

        Column(
            modifier = Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState()).padding(bottom = 12.dp)
        ) {
            // cover
            Box(contentAlignment = Alignment.TopStart) {
                CoverArt(app.coverSeed, app.name, Modifier.fillMaxWidth().aspectRatio(1.5f), false, 18.dp, app.coverUrl, fullImage = true)
                // This gradient covers the whole cover. It fades from transparent to the screen
                // background starting 120 px down, so the title block drawn over the bottom of the
                // image stays readable.
                Box(
                    modifier = Modifier.matchParentSize().background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, MaterialTheme.colorScheme.background), startY = 120f
                        )
                    )
                )
                // The title block is aligned to the bottom-start of the cover Box, so it sits on
                // the faded part of the gradient.
                Column(Modifier.align(Alignment.BottomStart).padding(horizontal = 18.dp, vertical = 12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The official tag is optional, but the 6 dp spacer and the category tag
                        // are always added, so a non-official work starts its row with a gap.
                        if (app.official) TagPill("官方推荐")
                        Spacer(Modifier.width(6.dp)); TagPill(app.category)
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(app.name, style = MaterialTheme.typography.headlineLarge)
                    // A blank subtitle falls back to the intro. The text is cut to two lines with
                    // an ellipsis.
                    Text(app.subtitle.ifBlank { app.intro }, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // 作者名可点击进 TA 的用户主页
                    Row(
                        Modifier
                            .padding(top = 4.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .then(if (app.authorId > 0) Modifier.clickable { onOpenUser(app.authorId) } else Modifier)
                            .padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A blank author name falls back to a placeholder initial and a blank
                        // colour to a fixed hex value. An avatar URL is built through ImageHost
                        // only when authorAvatar is non-blank; otherwise null is passed.
                        AvatarCircle(
                            app.author.ifBlank { "佚" }, app.authorColor.ifBlank { "#8FB8FF" }, size = 18.dp,
                            imageUrl = app.authorAvatar.takeIf { it.isNotBlank() }?.let { ImageHost.avatar(it, 72) }
                        )
                        Spacer(Modifier.width(6.dp))
                        // The author text uses the primary colour only when authorId is positive,
                        // which is the same test that makes the row clickable and adds the profile
                        // hint.
                        Text("作者 ${app.author.ifBlank { "佚名" }}",
                            color = if (app.authorId > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall)
                        if (app.authorId > 0) {
                            Text("  查看主页 ›", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }

            // stats
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                Stat("热度", formatCount(app.heat))
                // A rating above zero is shown with one decimal using the CHINA locale, so 8.46
                // becomes "8.5" with a dot separator. A rating of zero or less shows a dash.
                Stat("评分", if (app.rating > 0) "%.1f".format(Locale.CHINA, app.rating) else "—")
                Stat("开聊", formatCount(app.uses))
                // avgRounds is printed as-is when positive; zero or less shows a dash, matching
                // the rating cell.
                Stat("平均轮数", if (app.avgRounds > 0) "${app.avgRounds}" else "—")
            }

            Spacer(Modifier.height(14.dp))
            // actions
            Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The button is disabled whenever vm.busy is set. Its label switches to the
                // creating text only when starting is also set, so a busy state without starting
                // keeps the normal label on a disabled button.
                Button(
                    onClick = { vm.startChat(onStartChat) },
                    modifier = Modifier.weight(1f).height(46.dp),
                    shape = RoundedCornerShape(14.dp),
                    enabled = !vm.busy
                ) { Text(if (vm.busy && vm.starting) "正在创建…" else "开始聊天") }
                // The favourite and like labels read app.favorited, app.liked and app.likes, so
                // they change only after the view model publishes an updated app.
                OutlinedButton(
                    onClick = { vm.toggleFavorite() },
                    modifier = Modifier.height(46.dp), shape = RoundedCornerShape(14.dp),
                    contentPadding = PaddingValues(horizontal = 14.dp)
                ) { Text(if (app.favorited) "已收藏 ✓" else "收藏") }
                OutlinedButton(
                    onClick = { vm.toggleLike() },
                    modifier = Modifier.height(46.dp), shape = RoundedCornerShape(14.dp),
                    contentPadding = PaddingValues(horizontal = 14.dp)
                ) { Text(if (app.liked) "点赞 ♥${app.likes}" else "点赞 ♡${app.likes}") }
            }
            // Any non-blank vm.error also appears under the action row, so an action that fails
            // after loading shows its message here without leaving the page.
            vm.error.let { if (it.isNotBlank()) { Spacer(Modifier.height(10.dp)); ErrorBanner(it, Modifier.padding(horizontal = 18.dp)) } }

            // tags
            if (app.tags.isNotEmpty()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // At most the first six tags are drawn, in one non-wrapping Row.
                    app.tags.take(6).forEach { TagPill(it) }
                }
            }

            // detail sections
            DetailSection("简介", app.intro.ifBlank { "这部作品还没有写简介。" })
            // 详细介绍是 HTML，用 WebView 渲染
            if (app.detail.isNotBlank()) {
                Column(Modifier.padding(horizontal = 18.dp, vertical = 10.dp)) {
                    SectionHeader("详细介绍"); Spacer(Modifier.height(8.dp))
                    HtmlDetail(app.detail, Modifier.fillMaxWidth())
                }
            }
            // Each optional section is added only when its text is non-blank, and they always
            // appear in this fixed order.
            if (app.greeting.isNotBlank()) DetailSection("开场白", app.greeting)
            if (app.persona.isNotBlank()) DetailSection("角色设定", app.persona)
            if (app.plot.isNotBlank()) DetailSection("剧情大纲", app.plot)
            if (app.memory.isNotBlank()) DetailSection("长期记忆", app.memory)
            if (app.mainline.isNotBlank()) DetailSection("主线", app.mainline)
            if (app.rules.isNotBlank()) DetailSection("游玩规则", app.rules)

            // characters
            if (app.characters.isNotEmpty()) {
                Column(Modifier.padding(horizontal = 18.dp, vertical = 10.dp)) {
                    // The header subtitle counts every character in the list, and each one gets
                    // its own card below.
                    SectionHeader("角色", "${app.characters.size} 位登场角色")
                    Spacer(Modifier.height(8.dp))
                    app.characters.forEach { ch ->
                        Surface(Modifier.fillMaxWidth().padding(vertical = 4.dp), shape = RoundedCornerShape(14.dp),
                            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)) { AppDetailCharacterCard(ch) }
                    }
                }
            }

            // cost-transparent stats
            if (app.avgCost > 0 || app.avgRounds > 0) {
                // This line is shown when either average is positive, so one of the two numbers in
                // it may be zero. The whole sentence goes through Currency.of before it is
                // displayed.
                Text(
                    Currency.of("平均消耗 ${formatPrice(app.avgCost)} 灵汐  100 个对话平均 ${app.avgRounds} 轮"),
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall
                )
            }

            // rating
            Column(Modifier.padding(horizontal = 18.dp, vertical = 10.dp)) {
                SectionHeader("给它打分")
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // Ten cells share the width equally through weight(1f). Tapping cell i sends i
                    // to vm.rate.
                    for (i in 1..10) {
                        // Only the cell equal to myRating is highlighted. A myRating of 0 or
                        // anything outside 1..10 highlights none.
                        val on = app.myRating == i
                        Surface(
                            modifier = Modifier.weight(1f).clickable { vm.rate(i) },
                            shape = RoundedCornerShape(8.dp),
                            color = if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                        ) {
                            Text("$i", Modifier.padding(vertical = 10.dp), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelLarge,
                                color = if (on) Color.White else MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
                Text("1 - 10 分，重复评分会覆盖", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * Draws one stat as a centred column, with the value in primary colour above its label.
 */
@Composable private fun Stat(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Draws a titled block of plain text. Every text section of the page uses it, so they all share
 * the same padding and style.
 */
@Composable private fun DetailSection(title: String, body: String) {
    Column(Modifier.padding(horizontal = 18.dp, vertical = 10.dp)) {
        SectionHeader(title)
        Spacer(Modifier.height(6.dp))
        Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * 用 WebView 渲染作品的 HTML 详情。注入的样式让 .modal 弹窗铺满 WebView 视口并可自身滚动；
 * 注入的脚本经 JS 桥 JhOverlay 同步弹窗开关状态，弹窗打开时 WebView 扩到屏幕高度，
 * 使弹窗内的关闭按钮可见可点，关闭后恢复默认高度。
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun HtmlDetail(html: String, modifier: Modifier = Modifier) {
    // 默认高度取屏幕高度的 92%，限定在 220..2000
    val screenH = LocalConfiguration.current.screenHeightDp
    // For example, a 800 dp screen gives 736 dp. A 200 dp screen gives 184, which is raised to
    // 220, and a 3000 dp screen gives 2760, which is capped at 2000.
    val maxDp = (screenH * 0.92f).toInt().coerceIn(220, 2000)
    // Both this height and the overlay flag are keyed on html, so a new detail starts again from
    // the default height with no overlay.
    var heightDp by remember(html) { mutableStateOf(maxDp.dp) }
    // 有 .modal 弹窗打开时置 true，WebView 高度取屏幕高度
    var overlayOpen by remember(html) { mutableStateOf(false) }
    // 当前生效的语言代码；读取 version 以便语言变更时重组
    val code = L10n.effectiveCode()
    val version = L10n.version
    // 把自适应样式和弹窗同步脚本注入作品 HTML
    val doc = remember(html, code) {
        // The style goes in the head before the work's own markup. Its !important rules on .modal
        // therefore win over the work's normal declarations for the same properties. A .modal is
        // hidden by default and becomes flex only with class show or open, or an inline style
        // containing "flex".
        val adaptHead = """<style>
          html,body{margin:0;padding:0;background:transparent;color:#eef1ff;
            font-family:-apple-system,"PingFang SC","Microsoft YaHei",sans-serif;font-size:14px;line-height:1.75;
            -webkit-text-size-adjust:100%;}
          *{box-sizing:border-box;max-width:100%;}
          img,video{max-width:100%;height:auto;border-radius:12px;}
          a{color:#9db2ff;}
          input,textarea,button,select{font-family:inherit;}
/* 作品里的弹窗：固定占满 WebView 视口，自身可滚动。
             vh/百分比在 WebView 里会被算成极小值，所以高度由 JS 按 innerHeight 设成像素。 */
          .modal{position:fixed!important;top:0!important;left:0!important;right:0!important;bottom:0!important;
            width:100%!important;height:100%!important;
            display:none;align-items:flex-start!important;justify-content:center!important;
            padding:12px!important;overflow-y:auto!important;-webkit-overflow-scrolling:touch;
            background:rgba(0,0,0,.55);z-index:9999;}
          .modal.show,.modal.open,.modal[style*="flex"]{display:flex!important;}
          .modal>div,.modal-content,.xp-desc-modal-content,.xp-test-modal-content,
          .works-modal-content,.xp-assignment-modal-content{
            max-height:none!important;height:auto!important;overflow:visible!important;
            width:auto!important;min-height:0!important;margin:12px auto 24px!important;flex:0 0 auto;}
        </style>"""
        // sync collects every visible .modal, skipping any that is body or the root element, and
        // pins each one to window.innerHeight in pixels with its own scrolling. Because last
        // starts as null, the first sync always reports to JhOverlay; after that it reports only
        // when the open state changes. It runs on style or class mutations, every 400 ms, 80 ms
        // after any captured click, and on resize.
        val adaptScript = """(function(){
          var last=null;
          function openModals(){
            var out=[];
            var els=document.querySelectorAll('.modal');
            for(var i=0;i<els.length;i++){
              var el=els[i];
              if(el===document.body||el===document.documentElement) continue;
              var cs=getComputedStyle(el);
              if(cs.display==='none'||cs.visibility==='hidden'||cs.opacity==='0') continue;
              out.push(el);
            }
            return out;
          }
          function sync(){
            var list=openModals();
            var open=list.length>0;
            var vh=window.innerHeight||document.documentElement.clientHeight||0;
            for(var k=0;k<list.length;k++){
              var box=list[k];
              // 只按视口给像素高度，不跟随页面滚动重设位置，否则用户下滑会被拉回
              if(vh>0){ box.style.setProperty('height', vh+'px', 'important'); }
              box.style.setProperty('overflow-y','auto','important');
            }
            if(open!==last){
              last=open;
              try{ window.JhOverlay && window.JhOverlay.set(open); }catch(e){}
            }
          }
          new MutationObserver(sync).observe(document.documentElement,{subtree:true,attributes:true,attributeFilter:['style','class']});
          setInterval(sync,400);
          document.addEventListener('click',function(){setTimeout(sync,80);},true);
          window.addEventListener('resize',sync);
        })();"""
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\">\n        " +
            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1\">\n        " +
            adaptHead + "</head><body>" + html + "\n        <script>\n        " +
            adaptScript + "\n        </script>\n" + l10nBridgeScript(code) + "\n        </body></html>"
    }

    // 有弹窗打开时高度取屏幕高度，否则用 heightDp；整体限定在 220..2000 dp
    Box(modifier.fillMaxWidth().heightIn(min = 220.dp, max = 2000.dp).then(if (overlayOpen) Modifier.height(screenH.dp) else Modifier.height(heightDp))) {
        // factory builds the WebView once. update runs on later recompositions and reloads only
        // when the wrapped document string has changed.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { c ->
                WebView(c).apply {
                    // The WebView background is transparent and the injected CSS makes body
                    // transparent too, so the Compose background shows through.
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.loadWithOverviewMode = true
                    settings.useWideViewPort = true
                    // Text zoom is fixed at 100 percent, so the injected 14px base size is not
                    // rescaled by the WebView's text zoom setting.
                    settings.textZoom = 100
                    isVerticalScrollBarEnabled = true
                    isHorizontalScrollBarEnabled = false
                    val view = this
                    addJavascriptInterface(object {
                        @JavascriptInterface
                        fun set(open: Boolean) {
                            // Bridge methods are called on a WebView background thread. Posting to
                            // the view moves the Compose state write to the UI thread, and the new
                            // flag switches the Box height between screenH and heightDp.
                            view.post { overlayOpen = open }
                        }
                    }, "JhOverlay")
                    // The localisation bridge is added only when there is a language code, the
                    // same code that was passed to l10nBridgeScript when the document was built.
                    if (code.isNotBlank()) addJavascriptInterface(L10nBridge(this), "JhL10n")
                    webViewClient = object : WebViewClient() {
                        // The script returns 0 whenever any .modal element exists in the page,
                        // open or not. Pages with modals therefore keep the default height, and
                        // only pages without them are sized to their content.
                        override fun onPageFinished(v: WebView, url: String?) {
                            // 无 .modal 时按内容高度设置 WebView 高度
                            v.evaluateJavascript(
                                "(function(){var m=document.querySelectorAll('.modal').length;" +
                                    "return m>0 ? 0 : Math.max(document.body.scrollHeight,document.documentElement.scrollHeight);})()"
                            ) { res ->
                                if (overlayOpen) return@evaluateJavascript
                                // evaluateJavascript returns a JSON string: a result of "1834"
                                // parses to 1834.0, while a result like "null" parses to null and
                                // exits. A measured 1834 then sets heightDp to 1834 dp, and 150 is
                                // raised to 220.
                                val s = res?.trim()?.trim('"')?.toDoubleOrNull() ?: return@evaluateJavascript
                                // The 0 returned for pages with modals stops here, leaving
                                // heightDp unchanged.
                                if (s.isNaN() || s <= 0) return@evaluateJavascript // 有弹窗：保持当前高度
                                // 下限 220
                                heightDp = maxOf(220.0, s).dp
                            }
                        }
                    }
                    // The tag stores the document string that was loaded, and update compares
                    // against it. Without it, every recomposition would reload the page and reset
                    // any scroll or modal state.
                    tag = doc
                    // A null base URL means relative links and resource paths in the work's HTML
                    // have no page address to resolve against.
                    loadDataWithBaseURL(null, doc, "text/html", "utf-8", null)
                }
            },
            update = { wv ->
                if (wv.tag != doc) { wv.tag = doc; wv.loadDataWithBaseURL(null, doc, "text/html", "utf-8", null) }
            }
        )
    }
}
