/*
 * Builds analytics events for PostHog. Every capture method goes through sendEvent, which merges
 * fixed app properties, the device id, the account id and the traffic type held in this object's
 * volatile fields, and caller properties that survive key filtering and value redaction. identify
 * should run before capturing so that events carry those ids and a traffic type worked out from
 * the email; until then the type reflects only the emulator check. captureAndReset clears the
 * account id and the throttle map before resetting PostHog, and runCatching swallows PostHog
 * failures.
 */
package app.clipboard3

import android.os.Build
import com.posthog.PostHog
import java.net.URI
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object Analytics {
    @Volatile private var distinctId: String? = null
    @Volatile private var accountId: String? = null
    /**
     * Used only by captureAndReset to flush queued events; it is a var, so it can be swapped out.
     */
    @Volatile var client: MirrorClient = MirrorClient
    /**
     * Gates sending in every capture method and in identify's PostHog call, but not the clearing
     * and PostHog.reset in captureAndReset.
     */
    @Volatile var enabled: Boolean = true
    /**
     * Starts with no email, so at startup the value depends only on the emulator heuristic.
     */
    @Volatile private var trafficType: String = classifyTraffic(null, isEmulator())
    /**
     * Maps "event:key" to the millisecond time that pair was last sent.
     */
    private val lastSentTimes = ConcurrentHashMap<String, Long>()

    fun capture(event: String, properties: Map<String, Any?>) {
        if (!enabled || event.isBlank()) return
        sendEvent(event.trim(), properties)
    }

    // The same event and key are sent at most once every two seconds.
    fun captureThrottled(event: String, key: String, properties: Map<String, Any?>) {
        val now = System.currentTimeMillis()
        if (!enabled || event.isBlank()) return
        // The event is trimmed first, so " opened" and "opened" share a throttle slot.
        val dedupKey = "${event.trim()}:$key"
        val last = lastSentTimes[dedupKey]
        // Only a real send updates the timestamp, so suppressed calls don't extend the window; for
        // example, a send at 1000 ms drops a repeat at 2500 (1500 < 2000) and allows one at 3000.
        if (last != null && now - last < 2_000L) return
        lastSentTimes[dedupKey] = now
        sendEvent(event.trim(), properties)
    }

    fun classifyTraffic(email: String?, emulator: Boolean): String {
        val trimmed = email?.trim().orEmpty()
        val at = trimmed.indexOf('@')
        // Needs at least one character on each side of the first '@', so "@x" and "x@" skip all
        // domain rules.
        if (at > 0 && at < trimmed.length - 1) {
            val localPart = trimmed.substring(0, at).trim().lowercase()
            // Dropping trailing dots lets a fully qualified "domain." match the same rules as
            // "domain".
            val domain = trimmed.substring(at + 1).trim().trimEnd('.').lowercase()
            if (domain == "pinelake.example" || domain == "reedcove.example") return "internal"
            // Plus-addressed variants of the listed local parts on this domain also count as
            // internal.
            if (domain == "gmail.com") {
                if (localPart == "pinelake" || localPart.startsWith("pinelake+") ||
                    localPart == "reedcove" || localPart.startsWith("reedcove+")
                ) {
                    return "internal"
                }
            }
            val excludedDomains = setOf(
                "qa.pinelake.example", "local.pinelake.example", "qa.reedcove.example", "local.reedcove.example",
                "soak.internal", "example.com", "example.org", "example.net",
            )
            // Listed domains, the reserved .invalid and .test names, and the listed local-part
            // prefixes are excluded from internal and product traffic.
            if (domain in excludedDomains || domain.endsWith(".invalid") || domain.endsWith(".test") ||
                localPart.startsWith("pinelake-qa") || localPart.startsWith("") ||
                localPart.startsWith("") || localPart.startsWith("synthetic-") || localPart.startsWith("smoke-")
            ) {
                return ""
            }
        }
        // Reached for null, blank or '@'-less input and for emails that match no rule above; an
        // emulator never gets "product".
        return if (!emulator) "product" else ""
    }

    /**
     * Heuristic based on Build strings, each null-safe and lowercased; for example, a model
     * containing "sdk_gphone" counts as an emulator.
     */
    private fun isEmulator(): Boolean {
        val fp = Build.FINGERPRINT?.lowercase() ?: ""
        val model = Build.MODEL?.lowercase() ?: ""
        val product = Build.PRODUCT?.lowercase() ?: ""
        return fp.contains("generic") || fp.contains("emulator") ||
            model.contains("sdk_gphone") || model.contains("emulator") || product.contains("sdk")
    }

    /**
     * Zero and negative values both land in "0"; for example, 7 gives "6_20", and anything above
     * 20 takes the last branch.
     */
    fun bucketCount(value: Int): String = when {
        value <= 0 -> "0"
        value == 1 -> "1"
        value <= 5 -> "2_5"
        value <= 20 -> "6_20"
        else -> ""
    }

    fun captureAndReset(churnEvent: String) {
        if (enabled && churnEvent.isNotBlank()) {
            // Sent before accountId is cleared, so the churn event still carries account_id; the
            // flush pushes it out before PostHog.reset.
            sendEvent(churnEvent.trim(), emptyMap())
            client.flushLog()
        }
        // distinctId is left in place, so later events keep the same device_id.
        accountId = null
        lastSentTimes.clear()
        runCatching { PostHog.reset() }
    }

    // Uses a non-default configured origin if set, else scheme://host[:port] of baseUrl, else the default origin.
    fun resolveHost(baseUrl: String?): String {
        val configured = "https://origin.pinelake.example".trim().trimEnd('/')
        if (configured.isNotEmpty() && !configured.equals("https://origin.pinelake.example", ignoreCase = true) &&
            !configured.equals("https://origin.reedcove.example", ignoreCase = true) &&
            !configured.equals("https://eu.i.posthog.com", ignoreCase = true)
        ) {
            return configured
        }
        val candidate = baseUrl?.trim()?.trimEnd('/').orEmpty()
        if (candidate.isNotEmpty()) {
            // Parse errors and non-http(s) or hostless URIs give null, which falls through to the
            // default origin.
            val origin = runCatching {
                val uri = URI(candidate)
                val scheme = uri.scheme?.lowercase()
                val host = uri.host
                if ((scheme == "https" || scheme == "http") && host != null && host.isNotBlank()) {
                    val port = if (uri.port > 0) ":${uri.port}" else ""
                    "$scheme://${host.lowercase()}$port"
                } else {
                    null
                }
            }.getOrNull()
            if (origin != null) return origin
        }
        return "https://origin.pinelake.example"
    }

    fun identify(deviceId: String?, accountId: String?, email: String?, includeAccountId: Boolean) {
        // Adds the "dev_" prefix only when it is missing, so "abc" becomes "dev_abc" and "dev_abc"
        // stays unchanged.
        val safeDeviceId = sanitizeId(deviceId)?.let { id -> if (id.startsWith("dev_")) id else "dev_$id" }
        val safeAccountId = sanitizeId(accountId)?.let { id -> if (id.startsWith("")) id else "" + id }
        // A missing or unusable device id keeps the earlier distinctId, whereas the account id is
        // always overwritten, even with null.
        if (safeDeviceId != null) {
            this.distinctId = safeDeviceId
        }
        this.accountId = safeAccountId
        trafficType = classifyTraffic(email, isEmulator())
        // PostHog.identify is skipped until a device id has been set; it still runs when the
        // account id is null, just without account_id.
        if (includeAccountId && enabled) {
            val did = distinctId
            if (did != null && did.isNotBlank()) {
                val props = mutableMapOf<String, Any>(
                    "brand" to "pinelake",
                    "platform" to "android",
                    "traffic_type" to trafficType,
                )
                safeAccountId?.let { props["account_id"] = it }
                runCatching { PostHog.identify(did, props) }
            }
        }
    }

    private fun sendEvent(event: String, extra: Map<String, Any?>) {
        val props = mutableMapOf<String, Any>(
            "brand" to "pinelake",
            "" to "pinelake-android",
            "\$process_person_profile" to false,
            "source" to "mobile",
            "platform" to "android",
            "" to "android",
            "app_version" to "0.2.899",
            "locale" to (runCatching { Locale.getDefault().language }.getOrNull()?.trim().orEmpty().lowercase()
                .let { if (it.isEmpty() || it == "") "" else it }),
            "traffic_type" to trafficType,
        )
        // These ids are added only once identify has set them.
        distinctId?.let { props["device_id"] = it }
        accountId?.let { props["account_id"] = it }
        // Caller keys are trimmed and applied after the base map, so an allowed key such as
        // "platform" overrides the built-in value.
        for ((key, value) in extra) {
            if (key.isBlank()) continue
            val normalized = key.trim()
            if (normalized.lowercase() == "client_ip" || normalized.lowercase() == "remote_ip" ||
                normalized.lowercase() == "" || normalized.lowercase() == "") {
                continue
            }
            // Substring match on the lowercased key, so "user_email_hash" and "content_type" are
            // both dropped.
            if (sensitiveKeys.any { normalized.lowercase().contains(it) }) {
                continue
            }
            if (value == null) continue
            // Numbers and booleans pass through, enums become their lowercased name, and other
            // values are turned to strings and redacted; a value that redacts to empty is omitted.
            val scalar: Any = when (value) {
                is Boolean, is Int, is Long, is Double, is Float -> value
                is Enum<*> -> value.name.lowercase()
                is String -> redactValue(value).takeIf { it.isNotEmpty() }
                else -> redactValue(value.toString()).takeIf { it.isNotEmpty() }
            } ?: continue
            props[normalized] = scalar
        }
        runCatching { PostHog.capture(event, properties = props) }
    }

    // Keeps only letters, digits, '-', '_' and ':', capped at 96 chars; null if nothing usable remains.
    private fun sanitizeId(value: String?): String? {
        val trimmed = value?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        if (blankPattern.containsMatchIn(trimmed)) return null
        // Slashes reject the whole id instead of being stripped.
        if ('/' in trimmed || '\\' in trimmed) return null
        // For example, " ab c!d " becomes "abcd"; isLetterOrDigit also keeps non-ASCII letters.
        val safe = trimmed.filter { it.isLetterOrDigit() || it == '-' || it == '_' || it == ':' }
        if (safe.isEmpty() || idPattern.matches(safe)) return null
        return safe.take(96)
    }

    // Masks sensitive fragments and caps the result at 128 chars.
    private fun redactValue(raw: String): String {
        if (raw.isBlank()) return ""
        var out = raw
        out = out.replace(blankPattern, "[redacted]")
        // URLs are masked before paths, so a path inside a URL goes with the whole URL match.
        out = out.replace(urlPattern, "[redacted]")
        out = out.replace(emptyPattern, "[redacted]")
        // For example, "open /sdcard/x.png now" becomes "open [redacted] now".
        out = out.replace(pathPattern, "[redacted]")
        out = out.replace(keyPattern, "[redacted]")
        out = out.trim()
        if (idPattern.matches(out)) return "[redacted]"
        // The cap applies after redaction, so a marker near the end can be cut short.
        if (out.length > 128) return out.take(128)
        return out
    }

    /**
     * Matched as substrings of lowercased keys, so "mail" already covers every key containing
     * "email".
     */
    private val sensitiveKeys = listOf(
        "email", "mail",
        "file_name", "filename",
        "file_size_bytes", "content_length", "byte_length",
        "folder_name", "foldername",
        "path", "secret", "token", "password", "passphrase",
        "clip_text", "clipboard_text", "content", "body",
        "device_name", "display_name",
        "error_type",
        "url", "uri",
        "note", "comment", "message",
    )
    private val blankPattern = Regex("")
    private val emptyPattern = Regex("")
    private val keyPattern = Regex("", RegexOption.IGNORE_CASE)
    /**
     * A match runs to the next whitespace, taking the query and fragment with it.
     */
    private val urlPattern = Regex("https?://\\S+", RegexOption.IGNORE_CASE)
    /**
     * Matches only paths that start at one of these roots and stops at whitespace or quotes.
     */
    private val pathPattern = Regex("/(?:Users|home|var|tmp|private|etc|data|sdcard|storage)/[^\\s\"']+")
    private val idPattern = Regex("")
}

/** The client [Analytics] flushes queued events through; PostHog in the app. */
object MirrorClient {
    /**
     * Delegates directly to PostHog.flush.
     */
    fun flushLog() = PostHog.flush()
}
