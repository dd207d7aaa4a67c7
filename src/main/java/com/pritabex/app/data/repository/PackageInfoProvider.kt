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

/**
 * Each method branches on kind, and kinds not listed in a method fall to its else branch.
 */
class PackageInfoProvider(val kind: Int) : io.sentry.a4_2, k5.e_2, io.sentry.w1_2, io.sentry.util.e_2, io.sentry.w3_2, io.sentry.transport.f_2, io.sentry.j4_2 { override fun a(item: io.sentry.w6) { } override fun b(options: SentryAndroidOptions) { io.sentry.android.core.e1_2.b } override fun c(): Long { return SystemClock.uptimeMillis() } fun d(context: Context): Any? { return when (kind) {
    // Any failure, including a missing package, yields null instead of throwing.
    18 ->     try { context.packageManager.getPackageInfo(context.packageName, m6.c_2.b()) } catch (e: Throwable) { null }
    19 ->     try { context.packageManager.getPackageInfo(context.packageName, 0) } catch (e: Throwable) { null }
    // Kind 20 returns the app label as a String, or null if any lookup throws.
    20 ->     try {
        val applicationInfo = context.applicationInfo
        val labelRes = applicationInfo.labelRes
        // Falls back to the non-localized or package manager label when no label resource is set.
        if (labelRes == 0) {
            val nonLocalizedLabel = applicationInfo.nonLocalizedLabel
            if (nonLocalizedLabel != null) nonLocalizedLabel.toString() else context.packageManager.getApplicationLabel(applicationInfo).toString()
        } else {
            // A nonzero labelRes is a resource id, so the label is read localized.
            context.getString(labelRes)
        }
    } catch (e: Throwable) { null }
    21 ->     try { context.packageManager.getApplicationInfo(context.packageName, androidx.compose.foundation.a0_2.b()) } catch (e: Throwable) { null }
    else ->     try { context.packageManager.getApplicationInfo(context.packageName, 128) } catch (e: Throwable) { null }
} } override fun h(scope: io.sentry.z0_2) { when (kind) { 0 -> { scope.k(listOf("manual_batch_retry_staged_release_failed")); io.sentry.k4_2.b("manual_batch_retry_staged_release_failed", io.sentry.k5_2.WARNING) }
    // Each of these kinds passes the same key to the scope and to a warning-level event.
    1 -> { scope.k(listOf("manual_batch_retry_source_release_failed")); io.sentry.k4_2.b("manual_batch_retry_source_release_failed", io.sentry.k5_2.WARNING) }
    2 -> { scope.k(listOf("android_prepared_grant_dropped_requester_revoked")); io.sentry.k4_2.b("android_prepared_grant_dropped_requester_revoked", io.sentry.k5_2.WARNING) }
    4 ->     ShareReceiverActivity.configureSentryScope(scope)
    5 -> { scope.k(listOf("push_action_verification_failed")); io.sentry.k4_2.b("push_action_verification_failed", io.sentry.k5_2.WARNING) }
    27 ->     scope.l(io.sentry.protocol.w_2.c)
    else ->     scope.G(com.google.firebase.messaging.k0_2(scope, 21))
} } override fun i(): Any? { return when (kind) {
    11 ->     io.sentry.l6_2.empty()
    // Kinds 11 and 12 produce the same value.
    12 ->     io.sentry.l6_2.empty()
    14 ->     io.sentry.m4()
    16 ->     FrameMetricsAggregator()
    // A daemon Timer does not keep the process alive.
    23 ->     Timer(true)
    else ->     Collections.unmodifiableMap(ConcurrentHashMap<io.sentry.clientreport.c_2, AtomicLong>().apply { for (reason in io.sentry.clientreport.d_2.values()) { for (category in io.sentry.l_2.values()) { put(io.sentry.clientreport.c_2(reason.reason, category.category), AtomicLong(0L)) } } })
} } override fun k(container: k5.u): Any? {
    val set = container.d(k5.s_2.a(d6.a_2::class.java))
    // Lazily creates the shared registrar with double-checked locking.
    var registrar = d6.c_2.d
    // The unlocked read skips locking once the registrar exists; the re-read under the lock stops
    // two threads each creating one.
    if (registrar == null) {
        synchronized(d6.c_2::class.java) {
            registrar = d6.c_2.d
            if (registrar == null) {
                registrar = d6.c_2(0)
                d6.c_2.d = registrar
            }
        }
    }
    return d6.b_2(set, registrar)
} override fun f(): Any? { return null } }
