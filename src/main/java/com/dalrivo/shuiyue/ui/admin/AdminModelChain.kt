/*
 * Renders an admin editor for one scope's ordered model chain. It reads a JSON object that holds
 * every scope keyed by name, and each scope entry supplies "chain" (the current order) and "all"
 * (every model). The add dialog offers only models whose id is not already in the chain. Every
 * reorder, removal or addition rebuilds the full id list from the displayed chain, PUTs it to the
 * scope's own path, and refetches on success. A saving flag disables the buttons while a PUT runs,
 * and a new refreshKey discards the loaded data and triggers a fresh fetch.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrivo.shuiyue.data.list
import com.dalrivo.shuiyue.data.num
import com.dalrivo.shuiyue.data.obj
import com.dalrivo.shuiyue.data.str
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray

/**
 * 模型调用链编辑器：列出已选调用链（可上下移动 / 移除）+ 弹窗加入其他模型。
 *
 * `scope` 也是 `/api/admin/model-chains/{scope}` 的 path 段；
 * 这里直接拿 [scope] 这一段来渲染。
 */
@Composable
fun ModelChainEditor(
  ctx: AdminCtx,
  scope: String,
  refreshKey: Int,
  hint: String = "排在前面的优先使用，调用失败或返回空会自动切到下一位。",
) {
  // chains and saving are keyed on refreshKey, so a new key resets them to null and false.
  // addOpen is not keyed, so an open dialog survives a refresh.
  val chains = remember(refreshKey) { mutableStateOf<JsonObject?>(null) }
  val saving = remember(refreshKey) { mutableStateOf(false) }
  val addOpen = remember { mutableStateOf(false) }
  val uiScope = rememberCoroutineScope()

  LaunchedEffect(refreshKey) {
    // A fetch error is shown as a toast and leaves chains null, so the list area keeps showing
    // the loading text.
    runCatching { chains.value = ctx.api.get("/api/admin/model-chains") }
      .onFailure { if (it !is CancellationException) ctx.toast(it.message ?: "加载失败", true) }
  }

  val data = chains.value
  // Missing data or a missing scope falls back to an empty object, so the reads below work on an
  // empty entry.
  val root = data?.obj(scope) ?: JsonObject(emptyMap())
  val chain = root.list("chain")
  val all = root.list("all")
  // Models are matched by numeric id. For example, chain ids [3, 1] and all ids [1, 2, 3] leave
  // only model 2 as a candidate.
  val candidates = all.filter { a -> chain.none { c -> a.num("id") == c.num("id") } }

  fun reload() {
    uiScope.launch { runCatching { chains.value = ctx.api.get("/api/admin/model-chains") } }
  }

  // saving is set before the coroutine starts, so all editing buttons disable at once. The PUT
  // always carries the whole ordered list, never a single change.
  fun save(ids: List<Int>) {
    saving.value = true
    uiScope.launch {
      val out = runCatching {
        ctx.api.call("PUT", "/api/admin/model-chains/$scope", buildJsonObject {
          putJsonArray("ids") { ids.forEach { add(it) } }
        })
      }
      // reload runs as a separate coroutine, so saving is cleared below before the refetched chain
      // arrives.
      if (out.isSuccess) { ctx.toast("已保存", false); reload() }
      out.onFailure { ctx.toast(it.message ?: "保存失败", true) }
      saving.value = false
    }
  }

  fun move(index: Int, delta: Int) {
    // Ids are collected in chain order, and entries whose id is zero or negative are skipped.
    val ids = chain.mapNotNull { it.num("id").takeIf { n -> n > 0 }?.toInt() }.toMutableList()
    val ni = index + delta
    // With ids [5, 7, 9], move(0, 1) gives ni = 1 and saves [7, 5, 9]. move(0, -1) gives ni = -1,
    // which is out of range, so nothing is saved.
    if (ni in ids.indices) {
      val a = ids[index]; ids[index] = ids[ni]; ids[ni] = a
      save(ids)
    }
  }

  if (addOpen.value) {
    AlertDialog(
      onDismissRequest = { addOpen.value = false },
      confirmButton = { TextButton(onClick = { addOpen.value = false }) { Text("关闭") } },
      title = { Text("添加模型到调用链") },
      text = {
        Column {
          // Candidates are computed from the current chain, so this is empty once every model is
          // already selected.
          if (candidates.isEmpty()) {
            Text("没有可添加的模型。", color = MaterialTheme.colorScheme.onSurfaceVariant)
          } else {
            candidates.forEach { m ->
              val mLabel = m.str("label").ifBlank { m.str("modelId") }
              val mSub = "${m.str("modelId")} · ${m.str("provider")}"
              // A click closes the dialog and appends the model's id to the end of the chain,
              // which gives it the lowest priority.
              Surface(
                modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                shape = RoundedCornerShape(10.dp), tonalElevation = 1.dp,
                onClick = {
                  addOpen.value = false
                  val ids = chain.mapNotNull { it.num("id").takeIf { n -> n > 0 }?.toInt() }.toMutableList()
                  ids.add(m.num("id").toInt())
                  save(ids)
                },
                color = MaterialTheme.colorScheme.surface,
              ) {
                Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                  Column(modifier = Modifier.weight(1f)) {
                    Text(mLabel, style = MaterialTheme.typography.bodyMedium)
                    Text(mSub, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                  }
                  Text("加入", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                }
              }
            }
          }
        }
      },
    )
  }

  Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      Text(
        "已选 ${chain.size} 个模型",
        modifier = Modifier.weight(1f),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
      )
      // Adding is blocked while a save is in flight, matching the row buttons.
      TextButton(onClick = { addOpen.value = true }, enabled = !saving.value) { Text("添加模型") }
    }

    // 列表
    if (chain.isEmpty()) {
      // An empty chain with null data means nothing has loaded yet. Otherwise the scope simply has
      // no models selected.
      Text(
        if (data == null) "正在加载…" else "还没有选择模型，审核与翻译会暂时无法调用模型。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
      )
    }
    chain.forEachIndexed { idx, item ->
      val label = item.str("label").ifBlank { item.str("modelId") }
      val sub = item.str("modelId")
      Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
      ) {
        Row(
          modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The 1-based position shows priority, with row 1 tried first.
          Text("${idx + 1}", modifier = Modifier.width(22.dp), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
          Column(modifier = Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
          }
          // The first row cannot move up and the last cannot move down. move also rejects
          // out-of-range targets on its own.
          TextButton(onClick = { move(idx, -1) }, enabled = idx > 0 && !saving.value) { Text("↑") }
          TextButton(onClick = { move(idx, 1) }, enabled = idx < chain.size - 1 && !saving.value) { Text("↓") }
          // Removal deletes by the row index from a freshly built id list, then saves the rest in
          // the same order.
          TextButton(onClick = {
            val ids = chain.mapNotNull { it.num("id").takeIf { n -> n > 0 }?.toInt() }.toMutableList()
            ids.removeAt(idx)
            save(ids)
          }, enabled = !saving.value) { Text("移除") }
        }
      }
    }

    Spacer(Modifier.height(2.dp))
    Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
  }
}
