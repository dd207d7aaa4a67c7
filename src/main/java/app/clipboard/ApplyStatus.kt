package app.clipboard

/**
 * What an apply journal write did.
 */
enum class ApplyStatus {
    Created,
    Updated,
    Unchanged,
    Stale,
    Unavailable,
}
