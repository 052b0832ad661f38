package com.dalrivo.shuiyue.ui.admin

/** 表单字段的输入类型 */
internal enum class FieldKind { TEXT, PASSWORD, NUMBER, MULTILINE, SWITCH, SELECT }
