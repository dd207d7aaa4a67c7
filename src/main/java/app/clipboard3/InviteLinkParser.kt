package app.clipboard3

import android.net.Uri
import java.net.URLDecoder
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object InviteLinkParser {
  /**
   * The pattern is two case-insensitive runs of five letters or digits, with an optional single
   * hyphen or whitespace between them, so "abcde-12345" and "ABCDE12345" both match.
   */
  val codePattern = Regex("(?i)^[0-9A-Z]{5}[-\\s]?[0-9A-Z]{5}$")

  /**
   * Schemes are compared as exact strings, so a scheme written in uppercase falls through to null.
   */
  fun parseUri(uri: Uri): ParsedInvite? = when (uri.scheme) {
    "foldpair", "pritabex" -> parseInviteQuery(uri.toString())
    "http", "https" -> parseJoinPath(uri.toString())
    else -> null
  }

  /**
   * The input is trimmed first, and the prefix checks are case-sensitive.
   */
  fun parseLink(input: String): ParsedInvite? {
    val value = input.trim()
    return when {
      value.startsWith("foldpair://") -> parseInviteQuery(value)
      value.startsWith("pritabex://") -> parseInviteQuery(value)
      value.startsWith("http://") || value.startsWith("https://") -> parseJoinPath(value)
      else -> null
    }
  }

  /**
   * A matching code is returned as trimmed, with its case and separator kept, not rewritten to one
   * canonical form.
   */
  fun validateCode(input: String): String? {
    val value = input.trim()
    return value.takeIf { codePattern.matches(it) }
  }

  fun normalizeUrl(input: String): String? {
    val value = input.trim()
    if (value.startsWith("http://") || value.startsWith("https://")) {
      return originOf(value.substringBefore('#').toHttpUrlOrNull(), requirePathRoot = false)
    }
    if (value.startsWith("foldpair://") || value.startsWith("pritabex://")) {
      val parsed = parseInviteQuery(value) ?: return null
      val issuer = parsed.issuer ?: return null
      if ('#' in issuer || '?' in issuer) return null
      return originOf(issuer.toHttpUrlOrNull(), requirePathRoot = true)
    }
    return null
  }

  /**
   * For custom-scheme requests the answer is the normalized recent URL, or the fixed fallback
   * origin. It is returned only when both URLs get the same isAllowedRelayUrl result, and either
   * both pass it or isSameRelay links them; otherwise the result is null. http(s) requests go to
   * pickRelayUrl.
   */
  fun resolveOrigin(requested: String, recentRelayUrl: String?): String? {
    val normalized = normalizeUrl(requested) ?: return null
    if (!requested.trim().startsWith("http://") && !requested.trim().startsWith("https://")) {
      val trustedRecent = TrustedUrls.normalizeAllowedUrl(recentRelayUrl) ?: "https://origin.relay.example"
      val normalizedIsOrigin = RelayUrls.isAllowedRelayUrl(normalized)
      val recentIsOrigin = RelayUrls.isAllowedRelayUrl(trustedRecent)
      val sameRelay = normalizedIsOrigin == recentIsOrigin
        && (normalizedIsOrigin || RelayUrls.isSameRelay(normalized, trustedRecent))
      return trustedRecent.takeIf { sameRelay }
    }
    return RelayUrls.pickRelayUrl(normalized, recentRelayUrl)
  }

  fun originOf(url: okhttp3.HttpUrl?, requirePathRoot: Boolean): String? {
    if (url == null || !TrustedUrls.isAllowedParsedUrl(url) || url.username.isNotEmpty() || url.password.isNotEmpty()) {
      return null
    }
    if (requirePathRoot && (url.encodedPath != "/" || url.query != null || url.fragment != null)) {
      return null
    }
    return "${url.scheme}://${url.host}${if (url.port != HttpUrl.defaultPort(url.scheme)) ":${url.port}" else ""}"
  }

  fun parseInviteQuery(value: String): ParsedInvite? {
    // If the value has no '?', substringAfter returns the whole string, and that whole string is
    // parsed as the query.
    val params = parseQuery(value.substringAfter('?'))
    val inviteId = params["inviteId"]
    val secret = params["secret"]
    val keyPackage = params["k"]?.takeIf { it.isNotBlank() }
    val scope = params["scope"]?.takeIf { it.isNotBlank() }
    val issuer = params["issuer"]?.takeIf { it.isNotBlank() }
    // inviteId and secret may be empty strings and still count as present. The optional fields
    // count as absent when they are blank.
    if (inviteId == null || secret == null) return null
    return ParsedInvite(inviteId, secret, keyPackage, scope, issuer)
  }

  fun parseJoinPath(value: String): ParsedInvite? {
    val beforeFragment = value.substringBefore('#')
    val fragmentIndex = value.indexOf('#')
    // A link without '#' has no secret, so it is rejected at once.
    if (fragmentIndex < 0) return null

    val fragment = value.substring(fragmentIndex + 1)
    val path = beforeFragment.substringAfter("://").substringBefore('?')
    val segments = path.substringAfter('/').split('/').filter { it.isNotEmpty() }
    val inviteId = segments.takeIf { it.size >= 2 && it[0] == "join" }?.get(1)
    val params = parseQuery(fragment)
    val secret = params["secret"]
    val keyPackage = params["k"]?.takeIf { it.isNotBlank() }
    val scope = params["scope"]?.takeIf { it.isNotBlank() }
    if (inviteId == null || secret == null) return null
    return ParsedInvite(inviteId, secret, keyPackage, scope, issuer = null)
  }

  /**
   * Pairs split on '&'. Empty parts and parts without '=' are skipped, and URLDecoder turns '+'
   * into a space. A bad percent escape drops only that pair. On duplicate keys, toMap keeps the
   * last one.
   */
  fun parseQuery(raw: String): Map<String, String> = raw.split("&")
    .mapNotNull { part ->
      if (part.isEmpty()) return@mapNotNull null
      val equals = part.indexOf('=')
      if (equals < 0) return@mapNotNull null
      val key = (try {
        URLDecoder.decode(part.substring(0, equals), "UTF-8")
      } catch (e: IllegalArgumentException) {
        null
      }) ?: return@mapNotNull null
      val value = (try {
        URLDecoder.decode(part.substring(equals + 1), "UTF-8")
      } catch (e: IllegalArgumentException) {
        null
      }) ?: return@mapNotNull null
      key to value
    }
    .toMap()
}
