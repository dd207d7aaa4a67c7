/*
 * Value-equal ClipboardHoldReason that carries a single email address string.
 */
package app.auth

data class CodeEmailed(val email: String) : ClipboardHoldReason
