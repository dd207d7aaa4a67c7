package app.clipboard

/**
 * Load status of a stored contact trust record.
 */
enum class ContactKeyStatus {
    Ready,
    Missing,
    Unavailable,
}
