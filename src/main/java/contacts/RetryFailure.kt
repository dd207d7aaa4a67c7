package contacts

/**
 * The session changed or is not ready; the operation can be retried.
 */
data object RetryFailure : ContactFailure
