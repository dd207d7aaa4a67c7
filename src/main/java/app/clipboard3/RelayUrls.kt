/*
 * Builds a readable device name from system settings or build fields, and validates, compares,
 * normalizes and chooses relay URLs. isAllowedRelayUrl accepts only bare https origins on port 443
 * whose host is in allowedHosts. isSameRelay and pickRelayUrl first pass their inputs through
 * TrustedUrls.normalizeAllowedUrl and then apply that check. normalizeRelayUrl maps empty input
 * and the listed acmeapp origins to the default origin URL, and does no further validation.
 */
package app.clipboard3

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object RelayUrls {
    val allowedHosts = setOf(
        "acmesync.example",
        "www.acmesync.example",
        "origin.acmesync.example",
        "r1.acmesync.example",
        "r2.acmesync.example",
        "acmeapp.example",
        "www.acmeapp.example",
        "origin.acmeapp.example",
        "sync.partner.example"
    )

    fun deviceName(context: Context): String {
        // Prefers the user-set device name, then the Bluetooth name; a blank result falls back to
        // manufacturer and model.
        val name = Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
            ?: Settings.Secure.getString(context.contentResolver, "bluetooth_name")
        if (name != null && name.isNotBlank()) {
            // The empty manufacturer drops out in formatDeviceName, so the set name comes back as
            // is unless it holds an emulator marker.
            return formatDeviceName("", name.trim())
        }
        return formatDeviceName(Build.MANUFACTURER, Build.MODEL)
    }

    fun formatDeviceName(manufacturer: String?, model: String?): String {
        // Emulator markers win over everything, e.g. model sdk_gphone64_x86 gives Android Emulator
        // whatever the manufacturer.
        if (model?.contains("sdk_gphone") == true || model?.contains("generic") == true) {
            return "Android Emulator"
        }
        val normalizedManufacturer = manufacturer
            ?.replaceFirstChar { first -> first.uppercaseChar() }
            .orEmpty()
        // Blank parts are dropped before joining, e.g. (samsung, SM-G991B) gives Samsung SM-G991B
        // and (null, null) gives Android device.
        return listOf(normalizedManufacturer, model.orEmpty())
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { "Android device" }
    }

    fun isAllowedRelayUrl(value: String): Boolean {
        val trimmed = value.trim().trimEnd('/')
        if (trimmed.isEmpty() || trimmed.any { it == '#' || it == '?' }) {
            return false
        }
        val url = trimmed.toHttpUrlOrNull() ?: return false
        // OkHttp reports 443 for https without an explicit port, so only an explicit other port
        // fails.
        if (url.scheme != "https" || url.port != 443 || url.username.isNotEmpty() || url.password.isNotEmpty()) {
            return false
        }
        // Any path beyond the root, such as /api, rejects the URL.
        if (url.encodedPath != "/" && url.encodedPath.isNotEmpty()) {
            return false
        }
        return url.host.lowercase(Locale.ROOT) in allowedHosts
    }

    fun isSameRelay(first: String?, second: String?): Boolean {
        val firstUrl = TrustedUrls.normalizeAllowedUrl(first) ?: return false
        val secondUrl = TrustedUrls.normalizeAllowedUrl(second) ?: return false
        // Equal normalized URLs match, and so do any two allowed relay hosts, e.g. the r1 and r2
        // hosts.
        return firstUrl == secondUrl || (isAllowedRelayUrl(firstUrl) && isAllowedRelayUrl(secondUrl))
    }

    fun normalizeRelayUrl(value: String?): String {
        val trimmed = value?.trim()?.trimEnd('/').orEmpty()
        if (trimmed.isEmpty()) {
            return "https://origin.acmesync.example"
        }
        // The match is case-insensitive, but other input comes back trimmed in its original case.
        return when (trimmed.lowercase(Locale.ROOT)) {
            "https://acmeapp.example",
            "http://acmeapp.example",
            "https://www.acmeapp.example",
            "http://www.acmeapp.example",
            "https://origin.acmeapp.example",
            "http://origin.acmeapp.example" -> "https://origin.acmesync.example"
            else -> trimmed
        }
    }

    fun pickRelayUrl(first: String?, second: String?): String {
        val firstUrl = TrustedUrls.normalizeAllowedUrl(first)
        val secondUrl = TrustedUrls.normalizeAllowedUrl(second)
        return when {
            // An allowed first URL yields to the second or the default, so it is never returned
            // itself.
            firstUrl != null && !isAllowedRelayUrl(firstUrl) -> firstUrl
            firstUrl != null && isAllowedRelayUrl(firstUrl) -> secondUrl ?: "https://origin.acmesync.example"
            secondUrl != null -> secondUrl
            else -> "https://origin.acmesync.example"
        }
    }
}
