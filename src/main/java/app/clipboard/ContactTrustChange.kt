package app.clipboard

/**
 * What a trust store write did.
 */
enum class ContactTrustChange {
    Created,
    Updated,
    Unchanged,
    Stale,
    Blocked,
    Unavailable,
}
