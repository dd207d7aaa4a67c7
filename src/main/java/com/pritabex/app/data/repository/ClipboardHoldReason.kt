package com.pritabex.app.data.repository

/**
 * Why a clipboard publish is held instead of sent.
 */
enum class ClipboardHoldReason {
    RelayDoesNotNegotiate,
    PolicyUnknown,
    FleetNotReady,
    EncryptionDisabled,
    AccountKeyUnavailable,
    SessionUnavailable
}
