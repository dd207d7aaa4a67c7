package app.clipboard3

/** The protected-clip key needs recent user authentication; the caller can prompt and retry. */
data object NotAuthenticatedResult : ClipBodyResult<Nothing>
