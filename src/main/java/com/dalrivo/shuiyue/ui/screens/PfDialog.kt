package com.dalrivo.shuiyue.ui.screens

/**
 * Lists the two dialog kinds; each value selects one dialog.
 */
private enum class PfDialog { EMAIL, SECURITY }
