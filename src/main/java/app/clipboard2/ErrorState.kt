/*
 * Continuation state carrying an error message, printed as Error.
 */
package app.clipboard2

data class ErrorState(
    val message: String,
) : ResolveParticipantContinuation {
    override fun toString(): String = "Error(message=$message)"
}
