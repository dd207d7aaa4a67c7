package app.clipboard3

import java.util.concurrent.CancellationException

/**
 * Thrown when the signed-in session changed since an identity or auth snapshot was taken. It is a
 * CancellationException, so it also cancels the jobs that held a lease on the old identity.
 */
class SessionMismatchException : CancellationException("Session changed")
