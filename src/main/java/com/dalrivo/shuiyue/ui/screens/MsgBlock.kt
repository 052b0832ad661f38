/*
 * Private data holder for a type, a title and text lines.
 */
package com.dalrivo.shuiyue.ui.screens

private data class MsgBlock(val type: String, val title: String, val lines: List<String>)
