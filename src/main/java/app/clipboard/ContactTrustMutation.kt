package app.clipboard

/**
 * What a trust record transition did to the record.
 */
enum class ContactTrustMutation {
    Created,
    Updated,
    Accepted,
    Changed,
    DisabledOutgoing,
    Unchanged,
    Stale,
    Blocked,
}
