package com.pritabex.app.data.repository

class AccountSessionRepository {

    // Throws the given throwable as-is; callers may write "throw rethrow(e)".
    @Suppress("UNCHECKED_CAST")
    private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
        // T erases to Throwable, so this cast never fails at runtime.
        throw thrown as T
    }
}
