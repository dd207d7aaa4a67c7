package contacts

/**
 * The relay could not be reached.
 */
data object NetworkError : ContactFailure
