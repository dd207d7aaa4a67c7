/*
 * Immutable sign-in form state that callers change through data-class copies; status holds a
 * ClipboardHoldReason, such as CodeEmailed.
 */
package app.auth

/**
 * UI state for [SignInScreen].
 */
data class SignInUiState(
    val email: String,
    val code: String,
    val deviceName: String,
    val isLoading: Boolean,
    val codeSent: Boolean,
    val codeFromAnotherDevice: Boolean,
    val status: ClipboardHoldReason?,
    val error: String? = null,
    val attemptEnded: Boolean = false,
    val deviceLimitReached: Boolean = false,
) {
    /**
     * Blank starting state, keeping only the device name: empty email and code, every flag false,
     * no status or error.
     */
    constructor(deviceName: String) : this(
        email = "",
        code = "",
        deviceName = deviceName,
        isLoading = false,
        codeSent = false,
        codeFromAnotherDevice = false,
        status = null,
    )
}
