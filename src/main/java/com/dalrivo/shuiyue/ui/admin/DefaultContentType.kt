package com.dalrivo.shuiyue.ui.admin

// items() 的默认 contentType：始终为 null。
internal val DefaultContentType: (Any?) -> Any? = { null }
