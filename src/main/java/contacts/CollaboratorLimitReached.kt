package contacts

/**
 * The plan's collaborator limit is reached.
 */
data object CollaboratorLimitReached : ContactFailure
