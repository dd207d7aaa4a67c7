package app.ui.settings

import app.clipboard3.TrustedUrls

/** Billing pages are opened only at URLs the app's URL check accepts (https, or http on this machine). */
object BillingUrlAllowlist {
    fun allowedOrNull(url: String?): String? = url?.trim()?.takeIf { TrustedUrls.isAllowedUrl(it) }
}
