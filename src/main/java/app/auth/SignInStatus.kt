package app.auth

/** A status line shown on the sign-in screen; [SignInScreenContent] has a string for each. */
sealed interface ClipboardHoldReason

/** The sign-in screen asks for the account's email address. */
data object EnterAccountEmail : ClipboardHoldReason
