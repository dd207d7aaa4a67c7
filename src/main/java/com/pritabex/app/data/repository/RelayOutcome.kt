package com.pritabex.app.data.repository

/**
 * What the relay did with one queued item, as stored in the outbox row's relayOutcome.
 */
enum class RelayOutcome(private val wireValue: String) {
    NotAttempted("not_attempted"),
    Accepted("accepted"),
    DefinitivelyRejected("definitively_rejected"),
    Ambiguous("ambiguous");

    fun statusToString(): String = wireValue
}
