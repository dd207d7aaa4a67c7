package app.ui.clipboard

/** Consecutive clipboard failures so far, and whether the retry limit is reached. */
data class RetryState(val count: Int, val isExhausted: Boolean)
