/*
 * Saves a payment channel and picks the request according to whether an existing channel was
 * given.
 */
package com.dalrivo.shuiyue.ui.admin

import com.dalrivo.shuiyue.data.num
import kotlinx.serialization.json.JsonObject

/** 保存收款通道：编辑→PATCH，新增→POST */
@Suppress("UNCHECKED_CAST")
internal class AdminPayChannelSave(
	private val channel: JsonObject?,
	private val ctx: AdminCtx,
	private val payload: JsonObject,
) {
	public suspend fun run() {
		// For a non-null channel this PATCHes its id path; for null it POSTs to the collection,
		// sending the same payload in both cases.
		if (channel != null) ctx.api.patch("/api/admin/pay-channels/${num(channel, "id")}", payload)
		else ctx.api.post("/api/admin/pay-channels", payload)
	}
}
