package app.ui.settings

/**
 * Where account deletion stands: nothing started, confirming the intent, waiting for the TOTP
 * code, or counting down before the deletion runs.
 */
enum class DeleteStep { IDLE, CONFIRM_INTENT, TOTP_REQUIRED, COUNTDOWN }
