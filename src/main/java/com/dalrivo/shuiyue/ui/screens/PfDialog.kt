/*
 * Two-value internal enum, EMAIL or SECURITY, in that ordinal order.
 */
package com.dalrivo.shuiyue.ui.screens

internal enum class PfDialog { EMAIL, SECURITY }
