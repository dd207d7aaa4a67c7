package app.ui.clipboard

/** A contact offer's retry wait: the next attempt time and the delay that led to it. */
data class RetryBackoff(val retryAtMs: Long, val delayMs: Long)
