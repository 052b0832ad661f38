package com.dalrivo.shuiyue.ui.admin

/** 表单字段的声明。 */
internal data class FieldSpec(
    val key: String,
    val label: String,
    val kind: FieldKind = FieldKind.TEXT,
    val value: String = "",
    val bool: Boolean = false,
    val options: List<Pair<String, String>> = emptyList(),
    val placeholder: String = "",
    /** 示例提示。 */
    val hint: String = "",
    val required: Boolean = false,
    val enabled: Boolean = true,
    val omitIfBlank: Boolean = false,
    val asInt: Boolean = true,
    val section: String = "",
)
