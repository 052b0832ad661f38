/*
 * Holds one conversation as an immutable serializable record: its app and model references, story
 * mode, prompt and memory texts, pin and archive flags, message count and timestamps.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a decoder can leave fields out and Conversation() builds an
 * empty record; only appId and modelId may be null.
 */
@Serializable
data class Conversation(
    val id: Long = 0,
    val appId: Long? = null,
    val appName: String = "",
    val coverUrl: String = "",
    val title: String = "",
    val modelId: Long? = null,
    val modelName: String = "",
    val mode: String = "story",
    val persona: String = "",
    val systemPrompt: String = "",
    val memory: String = "",
    val bonds: String = "",
    val plot: String = "",
    val pinned: Boolean = false,
    val archived: Boolean = false,
    val messageCount: Int = 0,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val lastMessageAt: Long = 0
)
