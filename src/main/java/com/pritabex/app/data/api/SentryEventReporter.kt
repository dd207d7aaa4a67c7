package com.pritabex.app.data.api

import com.google.crypto.tink.shaded.protobuf.w0_2
import com.pritabex.app.service.NotificationCopyActivity

import io.sentry.a4_2
import io.sentry.android.core.ActivityLifecycleIntegration
import io.sentry.k4_2
import io.sentry.k5_2
import io.sentry.z0_2

/**
 * Scope callback that tags the scope with [detail] and sends a report; [kind] selects which report.
 */
class SentryEventReporter(
    val detail: String,
    val kind: Int,
) : a4_2 {

    /**
     * Every kind from 0 to 25 has its own branch. Any other value, including a negative one, lands
     * in the else branch and is reported under the recent-clips widget component.
     */
    override fun h(scope: z0_2) {
        val kind = this.kind
        val detail = this.detail
        when (kind) {
            // Kinds 0, 1 and 15 hand detail and scope to another class, so their tags and message
            // are set there, not here.
            0 -> AuthInterceptor.configureReportScope(detail, scope)
            1 -> OwnDeviceSignOutRevocation.reportSignOutFailureScope(
                detail,
                scope,
            )
            // Example: detail "timeout" gives the message "clipboard_account_key_not_ready:
            // timeout", and the same detail is also stored under account_key_failure.
            2 -> {
                scope.k(
                    listOf(
                        "clipboard_account_key_not_ready",
                        detail,
                    ),
                )
                scope.o("account_key_failure", detail)
                k4_2.b(
                    "clipboard_account_key_not_ready: " + detail,
                    k5_2.WARNING,
                )
            }
            3 -> {
                scope.k(
                    listOf(
                        "contact_clipboard_trust_refused",
                        detail,
                    ),
                )
                // Unlike the other labelled kinds, this message is fixed text. Detail reaches the
                // report only through the list passed to k.
                k4_2.b(
                    "Contact clipboard trust update was refused; the operation was stopped.",
                    k5_2.WARNING,
                )
            }
            4 -> {
                scope.k(
                    listOf(
                        "contacts_refresh_unexpected",
                        detail,
                    ),
                )
                scope.o("contacts_failure_reason", detail)
                // Only kinds 4, 6 and 25 are passed ERROR. Kind 24 uses INFO, and every other
                // branch that calls k4_2.b uses WARNING.
                k4_2.b(
                    w0_2.n(
                        StringBuilder("contacts_refresh_unexpected: GET /me/contacts failed with "),
                        detail,
                        " — the Contacts tab is serving whatever was cached, so this is invisible to the user.",
                    ),
                    k5_2.ERROR,
                )
            }
            5 -> {
                scope.k(
                    listOf(
                        "android_contact_files_register_after_grant_failed",
                        detail,
                    ),
                )
                k4_2.b(
                    "android_contact_files_register_after_grant_failed: " + detail,
                    k5_2.WARNING,
                )
            }
            6 -> {
                scope.k(
                    listOf(
                        "manual_transfer_delivery_receipt_stuck",
                        detail,
                    ),
                )
                scope.o("delivery_receipt_cause", detail)
                // Only kind 6 calls j(). It runs after the cause is stored and before k4_2.b.
                scope.j()
                k4_2.b(
                    w0_2.n(
                        StringBuilder("manual_transfer_delivery_receipt_stuck: acknowledgement kept failing ("),
                        detail,
                        ") — the sender stays at Waiting for a file that already arrived",
                    ),
                    k5_2.ERROR,
                )
            }
            7 -> {
                // Kinds 7, 13, 14 and 17 are identical. Detail is both the only list entry and the
                // whole message, so callers must supply the distinguishing text themselves.
                scope.k(listOf(detail))
                k4_2.b(detail, k5_2.WARNING)
            }
            8 -> {
                scope.k(
                    listOf(
                        "android_own_grant_auto_import_failed",
                        detail,
                    ),
                )
                k4_2.b(
                    "android_own_grant_auto_import_failed: " + detail,
                    k5_2.WARNING,
                )
            }
            9 -> {
                scope.k(
                    listOf(
                        "android_own_file_decline_deny_failed",
                        detail,
                    ),
                )
                k4_2.b(
                    "android_own_file_decline_deny_failed: " + detail,
                    k5_2.WARNING,
                )
            }
            10 -> {
                scope.k(
                    listOf(
                        "android_own_grant_completed_report_failed",
                        detail,
                    ),
                )
                k4_2.b(
                    "android_own_grant_completed_report_failed: " + detail,
                    k5_2.WARNING,
                )
            }
            11 -> {
                scope.k(
                    listOf(
                        "android_device_grant_rekey_failed",
                        detail,
                    ),
                )
                k4_2.b(
                    "android_device_grant_rekey_failed:" + detail,
                    k5_2.WARNING,
                )
            }
            12 -> {
                scope.k(listOf(detail))
                // Kinds 12 and 22 and the else branch differ from the bare kinds only by a fixed
                // component value. Detail itself is not stored under a key.
                scope.o("component", "android_remote_browse_storage")
                k4_2.b(detail, k5_2.WARNING)
            }
            13 -> {
                scope.k(listOf(detail))
                k4_2.b(detail, k5_2.WARNING)
            }
            14 -> {
                scope.k(listOf(detail))
                k4_2.b(detail, k5_2.WARNING)
            }
            15 -> NotificationCopyActivity.configureCopyReportScope(detail, scope)
            16 -> {
                scope.k(
                    listOf(
                        "push_token_unavailable",
                        detail,
                    ),
                )
                // The cause is stored under its own key as well as appearing in the list and the
                // message.
                scope.o("push_token_cause", detail)
                k4_2.b(
                    w0_2.n(
                        StringBuilder("push_token_unavailable: no FCM token ("),
                        detail,
                        ") — this device cannot receive push notifications and falls back to background polling",
                    ),
                    k5_2.WARNING,
                )
            }
            17 -> {
                scope.k(listOf(detail))
                k4_2.b(detail, k5_2.WARNING)
            }
            18 -> {
                val lifecycleState = ActivityLifecycleIntegration.w
                // Kind 18 passes detail only to z and makes no k4_2.b call.
                scope.z(detail)
            }
            19 -> {
                scope.k(
                    listOf(
                        "android_own_file_kept_keys_grant_not_accepted",
                        detail,
                    ),
                )
                k4_2.b(
                    "android_own_file_kept_keys_grant_not_accepted: " + detail,
                    k5_2.WARNING,
                )
            }
            20 -> {
                scope.k(
                    listOf(
                        "android_own_file_keys_replace_failed",
                        detail,
                    ),
                )
                k4_2.b(
                    "android_own_file_keys_replace_failed: " + detail,
                    k5_2.WARNING,
                )
            }
            21 -> {
                scope.k(
                    listOf(
                        "android_contact_files_setup_refused",
                        detail,
                    ),
                )
                scope.o("contact_files_setup", detail)
                k4_2.b(
                    "android_contact_files_setup_refused: " + detail,
                    k5_2.WARNING,
                )
            }
            22 -> {
                scope.k(listOf(detail))
                scope.o("component", "android_share_link_handoff")
                k4_2.b(detail, k5_2.WARNING)
            }
            23 -> {
                scope.k(
                    listOf(
                        "android_device_link_cancel_failed",
                        detail,
                    ),
                )
                k4_2.b(
                    "android_device_link_cancel_failed: " + detail,
                    k5_2.WARNING,
                )
            }
            24 -> {
                scope.k(listOf(detail))
                // Same as kinds 7, 13, 14 and 17, but passed INFO instead of WARNING.
                k4_2.b(detail, k5_2.INFO)
            }
            25 -> {
                scope.k(
                    listOf(
                        "onboarding_folder_resolution_failed",
                        detail,
                    ),
                )
                k4_2.b(
                    "onboarding_folder_resolution_failed: " + detail,
                    k5_2.ERROR,
                )
            }
            else -> {
                scope.k(listOf(detail))
                scope.o("component", "android_recent_clips_widget")
                k4_2.b(detail, k5_2.WARNING)
            }
        }
    }
}
