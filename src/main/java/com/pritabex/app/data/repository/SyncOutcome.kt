package com.pritabex.app.data.repository

/**
 * How one sync step ended: done, worth retrying later, or stopped because the session that
 * started it is no longer the signed-in one.
 */
enum class SyncOutcome {
    Success,
    Retry,
    AuthInvalid,
}
