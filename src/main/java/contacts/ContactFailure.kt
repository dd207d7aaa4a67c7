package contacts

/**
 * Why a contacts operation failed.
 */
sealed interface ContactFailure
