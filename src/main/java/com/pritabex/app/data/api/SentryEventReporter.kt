/*
 * Turns a kind code and a detail string into one Sentry message report, with the scope adjusted
 * first. An instance is passed to Sentry as a ScopeCallback, and run receives the scope. The
 * branch chosen by kind sets a fingerprint, may add a tag, and then captures one message at a
 * fixed level. Sentry.captureMessage is the static entry point, so the fingerprint and tags land
 * on the event only when the scope handed to run is the one Sentry currently uses, as it is inside
 * Sentry.withScope. Neither property changes after construction, so one instance always yields the
 * same report.
 */
package com.pritabex.app.data.api

import io.sentry.IScope
import io.sentry.ScopeCallback
import io.sentry.Sentry
import io.sentry.SentryLevel

/**
 * Scope callback that tags the scope with [detail] and sends a report; [kind] selects which report.
 */
class SentryEventReporter(
    val detail: String,
    val kind: Int,
) : ScopeCallback {

    /**
     * Kinds 1 to 25, except 15 and 18, have their own branch. Any other value lands
     * in the else branch and is reported under the recent-clips widget component.
     */
    override fun run(scope: IScope) {
        // Both properties are read once into locals that shadow them; because they are vals, every
        // branch sees the constructor values.
        val kind = this.kind
        val detail = this.detail
        when (kind) {
            // Kind 1 reports a failed sign-out revoke for OwnDeviceSignOutRevocation.
            1 -> {
                // Sentry groups events whose fingerprints match. Each distinct detail therefore
                // opens its own group: detail "timeout" gives ["android_sign_out_revoke_failed",
                // "timeout"], and detail "401" gives a separate group.
                scope.setFingerprint(listOf("android_sign_out_revoke_failed", detail))
                // The tag value is a constant here, unlike kinds 2, 4, 6, 16 and 21, whose tag
                // value is the raw detail.
                scope.setTag("area", "auth")
                Sentry.captureMessage("android_sign_out_revoke_failed: $detail", SentryLevel.WARNING)
            }
            2 -> {
                scope.setFingerprint(
                    listOf(
                        "clipboard_account_key_not_ready",
                        detail,
                    ),
                )
                // The tag carries the detail as a searchable value, so detail "timeout" yields
                // account_key_failure=timeout next to a message ending in ": timeout".
                scope.setTag("account_key_failure", detail)
                Sentry.captureMessage(
                    "clipboard_account_key_not_ready: " + detail,
                    SentryLevel.WARNING,
                )
            }
            3 -> {
                scope.setFingerprint(
                    listOf(
                        "contact_clipboard_trust_refused",
                        detail,
                    ),
                )
                // The message text is fixed. The detail reaches the event only through the
                // fingerprint, so groups with different details read the same in the issue list.
                Sentry.captureMessage(
                    "Contact clipboard trust update was refused; the operation was stopped.",
                    SentryLevel.WARNING,
                )
            }
            4 -> {
                scope.setFingerprint(
                    listOf(
                        "contacts_refresh_unexpected",
                        detail,
                    ),
                )
                scope.setTag("contacts_failure_reason", detail)
                // With detail "HTTP 500" the message reads "contacts_refresh_unexpected: GET
                // /me/contacts failed with HTTP 500 — the Contacts tab is serving whatever was
                // cached, so this is invisible to the user." This is one of three kinds sent at
                // ERROR, with 6 and 25.
                Sentry.captureMessage(
                    StringBuilder("contacts_refresh_unexpected: GET /me/contacts failed with ").append(detail).append(" — the Contacts tab is serving whatever was cached, so this is invisible to the user.").toString(),
                    SentryLevel.ERROR,
                )
            }
            // Kinds 8 to 11, 19, 20, 23 and 25 share this shape: the fingerprint is a fixed prefix
            // plus the detail, and the message is that prefix joined to the detail, with no tag.
            5 -> {
                scope.setFingerprint(
                    listOf(
                        "android_contact_files_register_after_grant_failed",
                        detail,
                    ),
                )
                Sentry.captureMessage(
                    "android_contact_files_register_after_grant_failed: " + detail,
                    SentryLevel.WARNING,
                )
            }
            6 -> {
                scope.setFingerprint(
                    listOf(
                        "manual_transfer_delivery_receipt_stuck",
                        detail,
                    ),
                )
                scope.setTag("delivery_receipt_cause", detail)
                // Only kind 6 clears breadcrumbs. It runs after the cause is stored and before the
                // message is captured.
                scope.clearBreadcrumbs()
                Sentry.captureMessage(
                    StringBuilder("manual_transfer_delivery_receipt_stuck: acknowledgement kept failing (").append(detail).append(") — the sender stays at Waiting for a file that already arrived").toString(),
                    SentryLevel.ERROR,
                )
            }
            // Kinds 7, 13, 14 and 17 are identical. The detail alone forms both the fingerprint
            // and the whole message at WARNING, so the caller's text fully decides grouping.
            7 -> {
                scope.setFingerprint(listOf(detail))
                Sentry.captureMessage(detail, SentryLevel.WARNING)
            }
            8 -> {
                scope.setFingerprint(
                    listOf(
                        "android_own_grant_auto_import_failed",
                        detail,
                    ),
                )
                Sentry.captureMessage(
                    "android_own_grant_auto_import_failed: " + detail,
                    SentryLevel.WARNING,
                )
            }
            9 -> {
                scope.setFingerprint(
                    listOf(
                        "android_own_file_decline_deny_failed",
                        detail,
                    ),
                )
                Sentry.captureMessage(
                    "android_own_file_decline_deny_failed: " + detail,
                    SentryLevel.WARNING,
                )
            }
            10 -> {
                scope.setFingerprint(
                    listOf(
                        "android_own_grant_completed_report_failed",
                        detail,
                    ),
                )
                Sentry.captureMessage(
                    "android_own_grant_completed_report_failed: " + detail,
                    SentryLevel.WARNING,
                )
            }
            11 -> {
                scope.setFingerprint(
                    listOf(
                        "android_device_grant_rekey_failed",
                        detail,
                    ),
                )
                Sentry.captureMessage(
                    "android_device_grant_rekey_failed:" + detail,
                    SentryLevel.WARNING,
                )
            }
            12 -> {
                // Kinds 12 and 22 and the else branch share this shape and differ only in the
                // component tag value, which lets the reports be filtered by component even though
                // grouping depends on the detail alone.
                scope.setFingerprint(listOf(detail))
                scope.setTag("component", "android_remote_browse_storage")
                Sentry.captureMessage(detail, SentryLevel.WARNING)
            }
            13 -> {
                scope.setFingerprint(listOf(detail))
                Sentry.captureMessage(detail, SentryLevel.WARNING)
            }
            14 -> {
                scope.setFingerprint(listOf(detail))
                Sentry.captureMessage(detail, SentryLevel.WARNING)
            }
            16 -> {
                scope.setFingerprint(
                    listOf(
                        "push_token_unavailable",
                        detail,
                    ),
                )
                scope.setTag("push_token_cause", detail)
                // With detail "SERVICE_NOT_AVAILABLE" the message becomes "push_token_unavailable:
                // no FCM token (SERVICE_NOT_AVAILABLE) — this device cannot receive push
                // notifications and falls back to background polling". The same detail is also
                // stored in the push_token_cause tag.
                Sentry.captureMessage(
                    StringBuilder("push_token_unavailable: no FCM token (").append(detail).append(") — this device cannot receive push notifications and falls back to background polling").toString(),
                    SentryLevel.WARNING,
                )
            }
            17 -> {
                scope.setFingerprint(listOf(detail))
                Sentry.captureMessage(detail, SentryLevel.WARNING)
            }
            19 -> {
                scope.setFingerprint(
                    listOf(
                        "android_own_file_kept_keys_grant_not_accepted",
                        detail,
                    ),
                )
                Sentry.captureMessage(
                    "android_own_file_kept_keys_grant_not_accepted: " + detail,
                    SentryLevel.WARNING,
                )
            }
            20 -> {
                scope.setFingerprint(
                    listOf(
                        "android_own_file_keys_replace_failed",
                        detail,
                    ),
                )
                Sentry.captureMessage(
                    "android_own_file_keys_replace_failed: " + detail,
                    SentryLevel.WARNING,
                )
            }
            21 -> {
                scope.setFingerprint(
                    listOf(
                        "android_contact_files_setup_refused",
                        detail,
                    ),
                )
                // This is the only tag here that holds the detail under the key
                // contact_files_setup. The message follows the usual prefix-plus-detail form.
                scope.setTag("contact_files_setup", detail)
                Sentry.captureMessage(
                    "android_contact_files_setup_refused: " + detail,
                    SentryLevel.WARNING,
                )
            }
            22 -> {
                scope.setFingerprint(listOf(detail))
                scope.setTag("component", "android_share_link_handoff")
                Sentry.captureMessage(detail, SentryLevel.WARNING)
            }
            23 -> {
                scope.setFingerprint(
                    listOf(
                        "android_device_link_cancel_failed",
                        detail,
                    ),
                )
                Sentry.captureMessage(
                    "android_device_link_cancel_failed: " + detail,
                    SentryLevel.WARNING,
                )
            }
            24 -> {
                scope.setFingerprint(listOf(detail))
                // This is the only branch that reports at INFO; every other branch uses WARNING or
                // ERROR.
                Sentry.captureMessage(detail, SentryLevel.INFO)
            }
            25 -> {
                scope.setFingerprint(
                    listOf(
                        "onboarding_folder_resolution_failed",
                        detail,
                    ),
                )
                Sentry.captureMessage(
                    "onboarding_folder_resolution_failed: " + detail,
                    SentryLevel.ERROR,
                )
            }
            else -> {
                // The fingerprint here is the detail alone, so any two kinds that fall into this
                // branch with the same detail merge into one group.
                scope.setFingerprint(listOf(detail))
                scope.setTag("component", "android_recent_clips_widget")
                Sentry.captureMessage(detail, SentryLevel.WARNING)
            }
        }
    }
}
