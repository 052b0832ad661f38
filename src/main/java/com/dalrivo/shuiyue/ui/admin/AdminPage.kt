/*
 * Describes one admin page entry with an id, label, description, Compose icon and group string.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.ui.graphics.vector.ImageVector

data class AdminPage(
    val id: String,
    val label: String,
    val desc: String,
    val icon: ImageVector,
    val group: String,
)
