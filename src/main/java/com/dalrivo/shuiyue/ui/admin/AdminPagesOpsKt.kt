/*
 * Runs the admin pay page: small helpers read or write Compose state holders, payPageList lays out
 * channels and then orders, and the remaining functions act on channels. Each channel action hands
 * scopeAction a toast text, a follow-up block and the request lambda, and every follow-up block
 * raises the refresh counter by one. Deletion takes two steps: confirmDeleteChannel only stores
 * the channel in deletingState, and deleteChannel sends the request and clears that state in its
 * follow-up block. saveChannel checks the form before it builds any payload.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.flag
import com.dalrivo.shuiyue.data.list
import com.dalrivo.shuiyue.data.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Callers add 1 to this value, so each finished action changes the key, for example from 3 to 4.
 */
private fun refreshKey(state: MutableIntState): Int = state.intValue

internal fun channels(state: MutableState<List<JsonObject>>): List<JsonObject> = state.value

private fun statusOptions(state: MutableState<List<Pair<String, String>>>): List<Pair<String, String>> = state.value

private fun channelOptions(state: MutableState<List<Pair<String, String>>>): List<Pair<String, String>> = state.value

internal fun orderPage(state: MutableState<JsonObject?>): JsonObject? = state.value

private fun selectedTab(state: MutableIntState): Int = state.intValue

internal fun statusFilter(state: MutableState<String>): String = state.value

private fun keyword(state: MutableState<String>): String = state.value

private fun pageIndex(state: MutableIntState): Int = state.intValue

private fun channelFilter(state: MutableState<String>): String = state.value

private fun exporting(state: MutableState<Boolean>): Boolean = state.value

private fun setExporting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun editorOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setEditorOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun editingChannel(state: MutableState<JsonObject?>): JsonObject? = state.value

private fun selectedChannel(state: MutableState<JsonObject?>): JsonObject? = state.value

private fun detailOrder(state: MutableState<JsonObject?>): JsonObject? = state.value

internal fun refreshedAt(state: MutableState<Long>): Long = state.value

internal fun setRefreshedAt(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun dateRange(state: MutableState<Pair<String, String>>): Pair<String, String> = state.value

// Content of the pay page list: channel section first, then the order section.
private fun LazyListScope.payPageList(
    channelsState: MutableState<List<JsonObject>>,
    editorOpenState: MutableState<Boolean>,
    onEditChannel: (JsonObject) -> Unit,
    onCopy: (String) -> Unit,
    scope: CoroutineScope,
    ctx: AdminCtx,
    refreshState: MutableIntState,
    deletingState: MutableState<JsonObject?>,
    busyState: MutableState<Boolean>,
    orderPageState: MutableState<JsonObject?>,
    statusFilterState: MutableState<String>,
    pageState: MutableIntState,
    detailOrderState: MutableState<JsonObject?>,
) {
    item { PayChannelHeader(channelsState, editorOpenState) }
    // When the list is empty, the items call below adds no rows, so only this placeholder shows.
    if (channels(channelsState).isEmpty()) {
        item { AdminEmptyState("暂无支付通道", "当前没有配置支付通道，请等待后台同步通道配置。") }
    }
    val channelList = channels(channelsState)
    items(channelList) { channel ->
        PayChannelCard(channel, onEditChannel, onCopy, scope, ctx, refreshState, deletingState, busyState)
    }
    item { PayOrderSummary(orderPageState) }
    item { PayOrderFilters(statusFilterState, pageState) }
    // A page that is still null counts as an empty object, so orders comes out empty, the empty
    // state shows, and the pager still gets a non-null page.
    val page = orderPage(orderPageState) ?: JsonObject(emptyMap())
    val orders = page.list("orders")
    if (orders.isEmpty()) {
        item { AdminEmptyState("暂无支付订单", "当前没有需要查看的支付订单，稍后会显示订单流水、状态和通道信息。") }
    }
    items(orders) { order ->
        PayOrderCard(order, onCopy, detailOrderState)
    }
    // The pager gets the whole page object, not only the orders list.
    item { PayOrderPager(page, pageState) }
}

private fun setDefaultChannel(
    scope: CoroutineScope,
    ctx: AdminCtx,
    refreshState: MutableIntState,
    channel: JsonObject,
) {
    scopeAction(scope, ctx, "已设为默认", {
        setIntValue(refreshState, refreshKey(refreshState) + 1)
    }) { setDefaultPayChannel(ctx, channel) }
}

private fun toggleChannel(
    scope: CoroutineScope,
    ctx: AdminCtx,
    channel: JsonObject,
    refreshState: MutableIntState,
) {
    // The text is picked from the enabled flag before the request, so an enabled channel toasts
    // "已停用" (disabled) and a disabled one toasts "已启用" (enabled).
    scopeAction(scope, ctx, if (channel.flag("enabled")) "已停用" else "已启用", {
        // Same refresh bump as the other channel actions.
        setIntValue(refreshState, refreshKey(refreshState) + 1)
    }) { togglePayChannel(ctx, channel) }
}

/**
 * No request is sent here; the channel only waits in deletingState until deleteChannel runs.
 */
private fun confirmDeleteChannel(channel: JsonObject, deletingState: MutableState<JsonObject?>) {
    assignSelectedObject(deletingState, channel)
}

// Validates the editor form and creates or updates the channel; the merchant key is only sent when filled in.
private fun saveChannel(
    ctx: AdminCtx,
    existing: JsonObject?,
    scope: CoroutineScope,
    editorOpenState: MutableState<Boolean>,
    editingState: MutableState<JsonObject?>,
    refreshState: MutableIntState,
    body: JsonObject,
) {
    // Name, apiUrl and pid are checked first, then the key for new channels. Each failure shows an
    // error toast (second argument true) and returns before anything is sent.
    if (body.str("name").isBlank() || body.str("apiUrl").isBlank() || body.str("pid").isBlank()) {
        ctx.toast("名称、接口地址、PID 不能为空", true)
        return
    }
    // A null existing means a create, which needs a key; an update may leave it blank.
    if (existing == null && body.str("merchantKey").isBlank()) {
        ctx.toast("新增通道必须填写商户密钥", true)
        return
    }
    val payload = buildJsonObject {
        put("name", body.str("name"))
        // The provider is fixed here and never read from the form.
        put("provider", "epay")
        put("apiUrl", body.str("apiUrl"))
        put("pid", body.str("pid"))
        put("payType", body.str("payType"))
        put("notifyUrl", body.str("notifyUrl"))
        put("returnUrl", body.str("returnUrl"))
        put("remark", body.str("remark"))
        put("enabled", body.flag("enabled"))
        put("isDefault", body.flag("isDefault"))
        // For an update with a blank key, the payload has no merchantKey field at all.
        if (body.str("merchantKey").isNotBlank()) {
            put("merchantKey", body.str("merchantKey"))
        }
    }
    // The follow-up closes the editor, clears the channel being edited and then bumps the refresh
    // counter.
    scopeAction(scope, ctx, if (existing == null) "通道已添加" else "通道已更新", {
        setEditorOpen(editorOpenState, false)
        assignJsonObject(editingState, null)
        setIntValue(refreshState, refreshKey(refreshState) + 1)
    }) { savePayChannel(existing, ctx, payload) }
}

private fun deleteChannel(
    scope: CoroutineScope,
    ctx: AdminCtx,
    deletingState: MutableState<JsonObject?>,
    refreshState: MutableIntState,
    channel: JsonObject,
) {
    scopeAction(scope, ctx, "通道已删除", {
        // Clearing deletingState ends the pending delete that confirmDeleteChannel started.
        assignSelectedObject(deletingState, null)
        setIntValue(refreshState, refreshKey(refreshState) + 1)
    }) { deletePayChannel(ctx, channel) }
}
