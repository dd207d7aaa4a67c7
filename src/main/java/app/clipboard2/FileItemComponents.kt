package app.clipboard2

/** States of the share receiver screen that carry no data. */
object FileItemComponents {
    /** The shared items are still being stored; no target can be picked yet. */
    object Idle : ResolveParticipantContinuation {
        override fun toString(): String = "Idle"
    }
}
