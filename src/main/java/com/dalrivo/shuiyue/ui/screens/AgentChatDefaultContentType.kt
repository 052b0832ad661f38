package com.dalrivo.shuiyue.ui.screens

/** Default content type for list items: none. */
object AgentChatDefaultContentType : (Any?) -> Any? {
    /**
     * A null content type puts every item into one shared type.
     */
    @Suppress("RedundantNullableReturnType")
    override fun invoke(item: Any?): Any? = null
}
