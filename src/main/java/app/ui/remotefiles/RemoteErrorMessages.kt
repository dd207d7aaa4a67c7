/*
 * Turns a raw browse error message into text for the user, trying three sources in order. A
 * leading BROWSE_ code picks a string resource. Failing that, known fixed sentences map to their
 * own resources. Anything else goes through ErrorReporter.cleanMessage, falling back to the
 * message itself or an empty string.
 */
package app.ui.remotefiles

import android.content.Context
import com.foldpair.app.R
import app.clipboard3.ErrorReporter

internal object RemoteErrorMessages {
    /**
     * Anchored at the start: "  BROWSE_ROOT_UNAVAILABLE: gone" yields BROWSE_ROOT_UNAVAILABLE,
     * while "BROWSE_X here" does not match because the code must be followed by a colon or the
     * end.
     */
    val browseErrorPattern = Regex("""^\s*(BROWSE_[A-Z0-9_]+)\s*(?::|$)""")

    fun resolveErrorMessage(context: Context, message: String?): String {
        // Null or blank text gives a null code and skips the code lookup.
        val browseCode = message
            ?.takeIf { it.isNotBlank() }
            ?.let { browseErrorPattern.find(it)?.groupValues?.getOrNull(1) }
        when (browseCode) {
            "BROWSE_NO_APPROVED_ROOTS" -> R.string.remote_error_no_approved_roots
            "BROWSE_ROOT_UNAVAILABLE" -> R.string.remote_error_root_unavailable
            "BROWSE_PERMISSION_DENIED" -> R.string.remote_error_permission_denied
            "BROWSE_HEARTBEAT_UNCONFIRMED" -> R.string.remote_error_heartbeat_unconfirmed
            // With no code the lookup yields null and the sentence checks below run, but an
            // unrecognised BROWSE_ code still returns the unknown-code string.
            null -> null
            else -> R.string.remote_error_unknown_code
        }?.let { return context.getString(it) }

        val trimmed = message?.trim()
        when {
            trimmed == null -> null
            // Substring checks run before the exact matches, so longer text containing either
            // phrase still maps to no-approved-roots.
            trimmed.contains("no folders approved for remote browse") ||
                trimmed.contains("no approved browse roots") ->
                context.getString(R.string.remote_error_no_approved_roots)
            else -> when (trimmed) {
                "Remote Files requires Pro. Upgrade your plan to browse this computer." ->
                    context.getString(R.string.remote_error_requires_pro)
                "Session expired. Sign in again before browsing this computer." ->
                    context.getString(R.string.remote_error_session_expired)
                "Folder access was removed. Ask the owner for a new invite." ->
                    context.getString(R.string.remote_error_folder_access_removed)
                "This computer was removed from the account. Link it again before browsing." ->
                    context.getString(R.string.remote_error_device_revoked)
                "The computer did not answer in time. Open Syncora on a computer that syncs this folder, then retry." ->
                    context.getString(R.string.remote_error_shared_folder_timeout)
                "This computer belongs to another account. Link it to this account before browsing." ->
                    context.getString(R.string.remote_error_other_account)
                "Remote Files access was denied (HTTP 403)." ->
                    context.getString(R.string.remote_error_access_denied)
                "The request expired before the device answered",
                -> context.getString(R.string.remote_error_request_expired)
                "The device rejected the request",
                -> context.getString(R.string.remote_error_rejected)
                else -> null
            }
        }?.let { return it }
        // Reached for null, blank or unrecognised text, and for blank text trimmed to an empty
        // string.
        return ErrorReporter.cleanMessage(message) ?: message.orEmpty()
    }
}
