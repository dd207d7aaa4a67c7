package app.clipboard

/**
 * Length check result of a contact clipboard comment.
 */
enum class CommentLengthState {
    Absent,
    Valid,
    TooLong,
}
