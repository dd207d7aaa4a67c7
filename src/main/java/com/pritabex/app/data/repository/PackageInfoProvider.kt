/*
 * Serves as a Sentry ScopeCallback whose kind, fixed at construction, picks one action when run
 * receives a scope. Kinds 0, 1, 2 and 5 first set the scope's fingerprint to a one-item list, then
 * capture a WARNING message with that same text. Kind 4 hands the scope to
 * ShareReceiverActivity.configureSentryScope. Any other kind, 3 included, matches no branch, so
 * run does nothing.
 */
package com.pritabex.app.data.repository

import android.content.Context
import android.os.SystemClock
import androidx.core.app.FrameMetricsAggregator
import com.pritabex.app.service.ShareReceiverActivity
import io.sentry.android.core.SentryAndroidOptions
import java.util.Collections
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import io.sentry.IScope
import io.sentry.ScopeCallback
import io.sentry.Sentry
import io.sentry.SentryLevel

/**
 * The app's Sentry scope callbacks, chosen by kind. The library kinds of this merged class stand in
 * serializers/SerializerUtilsKt.kt (PackageInfoProviderLibraryCopy).
 */
class PackageInfoProvider(val kind: Int) : ScopeCallback { override fun run(scope: IScope) { when (kind) { 0 -> { scope.fingerprint = listOf("manual_batch_retry_staged_release_failed"); Sentry.captureMessage("manual_batch_retry_staged_release_failed", SentryLevel.WARNING) }
    1 -> { scope.fingerprint = listOf("manual_batch_retry_source_release_failed"); Sentry.captureMessage("manual_batch_retry_source_release_failed", SentryLevel.WARNING) }
    2 -> { scope.fingerprint = listOf("android_prepared_grant_dropped_requester_revoked"); Sentry.captureMessage("android_prepared_grant_dropped_requester_revoked", SentryLevel.WARNING) }
    // Only this branch leaves the scope to code outside this class.
    4 ->     ShareReceiverActivity.configureSentryScope(scope)
    5 -> { scope.fingerprint = listOf("push_action_verification_failed"); Sentry.captureMessage("push_action_verification_failed", SentryLevel.WARNING) }
} } }
