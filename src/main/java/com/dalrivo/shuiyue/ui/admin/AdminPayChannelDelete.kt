/*
 * Sends a delete request for one payment channel, identified by the id read from its JSON.
 */
package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject

/** 删除通道 */
@Suppress("UNCHECKED_CAST")
internal class AdminPayChannelDelete(
	private val ctx: AdminCtx,
	private val channel: JsonObject,
) {
	/**
	 * Must run in a coroutine, and any failure from ctx.api.delete reaches the caller because
	 * nothing here catches it.
	 */
	public suspend fun run() {
		ctx.api.delete("/api/admin/pay-channels/${num(channel, "id")}")
	}
}
