package com.pritabex.app.data.repository

/**
 * Why a clipboard publish is held instead of sent. wire is the reason code reported with the
 * held attempt.
 */
enum class ClipboardHoldReason(val wire: String) {
    RelayDoesNotNegotiate("relay_does_not_negotiate"),
    PolicyUnknown("policy_unknown"),
    FleetNotReady("fleet_not_ready"),
    EncryptionDisabled("encryption_disabled"),
    AccountKeyUnavailable("account_key_unavailable"),
    SessionUnavailable("key_or_session_unavailable");

    /** The held item stays local; the message ends with the wire code in brackets. */
    fun userMessage(): String = when (this) {
        RelayDoesNotNegotiate -> "This relay does not support encrypted clipboard sync; the item remains local."
        PolicyUnknown -> "The relay's clipboard encryption policy could not be read. Check the connection and retry; the item remains local."
        FleetNotReady -> "Not every device on this account supports encrypted clipboard yet. Update them and retry; the item remains local."
        EncryptionDisabled -> "Clipboard encryption is not enabled for this account; the item remains local."
        AccountKeyUnavailable -> "The account encryption key is not on this phone yet. Keep a trusted device online and retry; the item remains local."
        SessionUnavailable -> "The encryption key or sign-in session is not ready. Keep a trusted device online and retry; this item remains local."
    } + " [$wire]"
}
