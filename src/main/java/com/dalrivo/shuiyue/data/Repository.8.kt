package com.dalrivo.shuiyue.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Network calls for recharge tiers and orders, month cards, gifts and daily check-in.
class Repository(private val api: ApiClient) {

    // ----- 充值 -----
    suspend fun rechargeTiers(): List<RechargeTier> =
        api.json.decodeFromJsonElement(
            TiersResponse.serializer(),
            api.request("GET", "/api/recharge/tiers", body = null, auth = false),
        ).tiers

    suspend fun recharge(tierId: String, payMethod: String): OrderPayResponse =
        api.json.decodeFromJsonElement(
            OrderPayResponse.serializer(),
            api.request(
                "POST", "/api/recharge",
                body = buildJsonObject { put("tierId", tierId); put("payMethod", payMethod); put("platform", "app") },
                auth = true,
            ),
        )

    /**
     * Needs auth; the order number goes into the path after enc, not into a query string.
     */
    suspend fun payOrder(no: String): PayStatusResponse =
        api.json.decodeFromJsonElement(
            PayStatusResponse.serializer(),
            api.request("GET", "/api/pay/order/${enc(no)}", body = null, auth = true),
        )

    // ----- 月卡 -----
    suspend fun monthCards(): MonthCardsResponse =
        api.json.decodeFromJsonElement(
            MonthCardsResponse.serializer(),
            api.request("GET", "/api/monthcards", body = null, auth = true),
        )

    /**
     * quantity is not range-checked here, so zero or negative values reach the server unchanged;
     * callers that omit it buy one card.
     */
    suspend fun buyMonthCard(cardId: String, payMethod: String, quantity: Int = 1): OrderPayResponse =
        api.json.decodeFromJsonElement(
            OrderPayResponse.serializer(),
            api.request(
                "POST", "/api/monthcards/buy",
                body = buildJsonObject {
                    put("cardId", cardId); put("payMethod", payMethod)
                    // platform is always "app" for every order this class creates, as in recharge
                    // and buyGift.
                    put("quantity", quantity); put("platform", "app")
                },
                auth = true,
            ),
        )

    /**
     * Sends an empty JSON object rather than no body, and reads the result as the same
     * CheckinActionResponse shape that doCheckin uses.
     */
    suspend fun claimMonthCard(): CheckinActionResponse =
        api.json.decodeFromJsonElement(
            CheckinActionResponse.serializer(),
            api.request("POST", "/api/monthcards/claim", body = JsonObject(emptyMap()), auth = true),
        )

    // ----- 礼包 -----
    suspend fun gifts(group: String = ""): GiftsResponse =
        api.json.decodeFromJsonElement(
            GiftsResponse.serializer(),
            api.request("GET", "/api/gifts" + if (group.isBlank()) "" else "?group=${enc(group)}", body = null, auth = false),
        )

    /**
     * Returns OrderPayResponse, like recharge and buyMonthCard, so all three purchases read the
     * same result shape.
     */
    suspend fun buyGift(packId: String, payMethod: String): OrderPayResponse =
        api.json.decodeFromJsonElement(
            OrderPayResponse.serializer(),
            api.request(
                "POST", "/api/gifts/buy",
                body = buildJsonObject { put("packId", packId); put("payMethod", payMethod); put("platform", "app") },
                auth = true,
            ),
        )

    // ----- 签到 -----
    suspend fun checkin(month: String = ""): CheckinResponse =
        api.json.decodeFromJsonElement(
            CheckinResponse.serializer(),
            api.request("GET", "/api/checkin" + if (month.isBlank()) "" else "?month=${enc(month)}", body = null, auth = true),
        )

    /**
     * The POST carries an empty JSON object, while the GET check-in call above passes a null body.
     */
    suspend fun doCheckin(): CheckinActionResponse =
        api.json.decodeFromJsonElement(
            CheckinActionResponse.serializer(),
            api.request("POST", "/api/checkin", body = JsonObject(emptyMap()), auth = true),
        )
}
