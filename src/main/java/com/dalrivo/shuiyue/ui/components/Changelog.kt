/*
 * Turns free-form changelog text into a list numbered from 1, falling back to one default item
 * when no usable text remains.
 */
package com.dalrivo.shuiyue.ui.components

/**
 * 把 changelog 文本整形为有序列表：拆分条目后重新编号。
 */
fun formatChangelog(raw: String?): String {
    val text = raw?.trim().orEmpty()
    if (text.isBlank()) return "1. 修复问题并优化体验。"
    // 先按换行 / 中英分号拆条，再在中文句号后切开，兼容一行里用「。」串联的更新日志
    val rough = text.replace("\r", "").split(Regex("[\\n；;]+"))
        .flatMap { it.split(Regex("(?<=。)")) }
    // Existing leading numbers are stripped before renumbering, so "3、修复" becomes "1. 修复".
    val items = rough
        .map { it.trim().replace(Regex("^\\d+[.、]\\s*"), "") }
        .filter { it.isNotBlank() }
    // Input made only of separators, such as ";;", ends up here.
    if (items.isEmpty()) return "1. 修复问题并优化体验。"
    return items.mapIndexed { i, line -> "${i + 1}. $line" }.joinToString("\n")
}
