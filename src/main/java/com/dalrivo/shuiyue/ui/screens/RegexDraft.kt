/*
 * Internal immutable pattern and text pair; both default to empty.
 */
package com.dalrivo.shuiyue.ui.screens

internal data class RegexDraft(val pattern: String = "", val text: String = "")
