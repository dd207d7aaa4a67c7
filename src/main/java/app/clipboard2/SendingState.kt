/*
 * Continuation state for a send to the named target.
 */
package app.clipboard2

data class SendingState(
    val targetName: String,
) : ResolveParticipantContinuation {
    override fun toString(): String = "Sending(targetName=$targetName)"
}
