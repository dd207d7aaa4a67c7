package contacts

/** Why a contacts request failed; [Invite] and [Unexpected] carry details, the rest are plain cases. */
sealed interface ContactFailure

data object NetworkError : ContactFailure

/** The account or session changed during the request, or the server asked for a retry (401). */
data object RetryFailure : ContactFailure

data object RateLimited : ContactFailure

data object AccessDenied : ContactFailure

data object NotFoundFailure : ContactFailure

data object CollaboratorLimitReached : ContactFailure
