package app.clipboard2

/**
 * State of the share receiver screen: [SendingState], [ErrorState] or [ChooseTarget].
 */
interface ResolveParticipantContinuation
