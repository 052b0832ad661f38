/*
 * Passes webLink to onOpenUrl, discarding any exception it throws.
 */
package com.dalrivo.shuiyue.ui.screens

internal fun paymentDialogOpenUrl(onOpenUrl: (String) -> Unit, webLink: String) {
    runCatching { onOpenUrl(webLink) }
}
