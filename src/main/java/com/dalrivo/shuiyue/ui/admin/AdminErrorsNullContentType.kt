package com.dalrivo.shuiyue.ui.admin

// Default content type for list items: none
val AdminErrorsNullContentType: (Any?) -> Any? = { null }
