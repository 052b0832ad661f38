package com.dalrivo.shuiyue.ui.components

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.dalrivo.shuiyue.data.L10n
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put

/**
 * JavaScript interface for page localisation. The page passes a JSON array
 * of UI label texts to [request]; the app translates them in batches through
 * L10n.translateBatch and evaluates each result (window.JhL10nApply) back
 * into the page.
 *
 * @JavascriptInterface methods run on a background thread, so the payload
 * is parsed here and the evaluateJavascript call is dispatched back to the
 * main thread. Failures are silent: a batch that fails or yields an empty
 * map is simply not applied.
 */
class L10nBridge(private val web: WebView) {
    /**
     * SupervisorJob keeps one failed batch from cancelling the other batches. Main.immediate skips
     * a redispatch when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @JavascriptInterface
    fun request(payload: String) {
        // Malformed JSON or a non-array payload gives an empty list. Nulls, objects and nested
        // arrays are dropped.
        val texts = runCatching {
            Json.parseToJsonElement(payload).jsonArray
                .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                .filter { it.isNotBlank() }
                .distinct()
                .take(80)             // cap on labels per request
        }.getOrDefault(emptyList())
        if (texts.isEmpty()) return
        scope.launch {
            // Parallel small batches, each applied as soon as it's ready.
            texts.chunked(16).forEach { segment ->
                launch(Dispatchers.IO) {
                    val map = runCatching { L10n.translateBatch(segment) }
                        .getOrDefault(emptyMap())
                    if (map.isEmpty()) return@launch
                    // Keys and values are written as JSON string literals, so quotes in label text
                    // are escaped in the script.
                    val json = buildJsonObject { map.forEach { (k, v) -> put(k, v) } }.toString()
                    // WebView calls must run on the main thread.
                    withContext(Dispatchers.Main.immediate) {
                        runCatching {
                            web.evaluateJavascript("window.JhL10nApply($json);", null)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Page-side half of [L10nBridge], put at the end of the page body. It collects the page's text
 * nodes, sends the distinct texts to JhL10n.request (at most 80 per call, the bridge's cap) and
 * defines window.JhL10nApply, which writes each translation back over its source text. The
 * language code goes into the page, so a language change gives a new page and a new pass.
 */
fun l10nBridgeScript(code: String): String = """<script>
(function(){
  var bridge=window.JhL10n;
  if(!bridge||!document.body) return;
  document.documentElement.lang=${JsonPrimitive(code)};
  var nodes=[], texts=[];
  var walker=document.createTreeWalker(document.body,NodeFilter.SHOW_TEXT,null,false);
  for(var n=walker.nextNode();n;n=walker.nextNode()){
    var p=n.parentNode;
    if(!p||/^(SCRIPT|STYLE|NOSCRIPT|TEXTAREA)$/.test(p.nodeName)) continue;
    var t=n.nodeValue.trim();
    if(!t) continue;
    nodes.push(n);
    if(texts.indexOf(t)<0) texts.push(t);
  }
  // 译文以去掉首尾空白的原文为键，回填时保留原有空白
  window.JhL10nApply=function(map){
    for(var i=0;i<nodes.length;i++){
      var node=nodes[i], t=node.nodeValue.trim();
      if(Object.prototype.hasOwnProperty.call(map,t)) node.nodeValue=node.nodeValue.replace(t,function(){return map[t];});
    }
  };
  for(var k=0;k<texts.length;k+=80) bridge.request(JSON.stringify(texts.slice(k,k+80)));
})();
</script>"""
