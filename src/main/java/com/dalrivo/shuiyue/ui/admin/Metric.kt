package com.dalrivo.shuiyue.ui.admin

/** 单条数据指标。 */
data class Metric(val label: String, val value: String, val accent: Boolean = false)
