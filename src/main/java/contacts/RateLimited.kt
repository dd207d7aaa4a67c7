package contacts

/**
 * The relay asked to slow down (HTTP 429).
 */
data object RateLimited : ContactFailure
