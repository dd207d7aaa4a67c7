/*
 * v1_2 runs one of three jobs selected by type, casting its five untyped fields to whatever that
 * job needs. Tag 0 builds a k0_2 holding one window element from a root View, publishes it through
 * an AtomicReference and then counts down a latch. Tag 1 loads remote config through a
 * RemoteConfigManager: an atomic flag stops overlapping loads, and the response is applied under
 * remoteConfigLock. Any other tag runs a Function0 inside an optional trace section and reports
 * success or failure to both a liveData and a ResultFuture.
 */
package io.sentry.android.core

import android.os.Trace
import android.view.View
import com.posthog.internal.PostHogRemoteConfigResponse
import concurrent.ResultFuture
import io.sentry.ILogger
import io.sentry.k5_2
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.functions.Function0
import remoteconfig.RemoteConfigManager
import app.tasks.AppComponentAdapter
import app.auth.AppUtil
import worker.ClipCoroutineAction
import worker.OperationFailure
import worker.OperationStates

/**
 * Each branch casts first through fifth to different types, so the argument positions must follow
 * the chosen tag.
 */
class v1_2(val first: Any?, val second: Any?, val third: Any?, val fourth: Any?, val fifth: Any?, val type: Int) : Runnable {

    override fun run() {
        when (type) {
            0 -> {
                val state = first as AtomicReference<io.sentry.protocol.k0_2>
                val rootElement = second as View
                val viewHierarchyElements = third as List<io.sentry.protocol.l0_2>
                val countDownLatch = fourth as CountDownLatch
                val logger = fifth as ILogger
                try {
                    // Capacity 1 matches the single window added below.
                    val windows = ArrayList<io.sentry.protocol.l0_2>(1)
                    val viewHierarchy = io.sentry.protocol.k0_2("android_view_system", windows)
                    val window = ViewHierarchyEventProcessor.b(rootElement)
                    windows.add(window)

                    ViewHierarchyEventProcessor.a(rootElement, window, viewHierarchyElements)

                    state.set(viewHierarchy)
                    // countDown follows state.set, so a thread released by the latch sees the new
                    // value; when an exception is thrown, neither happens.
                    countDownLatch.countDown()
                } catch (exception: Throwable) {
                    logger.d(k5_2.ERROR, "Failed to process view hierarchy.", exception)
                }
            }

            1 -> {
                val manager = first as RemoteConfigManager
                val client = second as AppComponentAdapter
                val userId = third as String
                val organization = fourth as String?
                val events = fifth as Map<String, Any>?

                val handler = manager.config.networkStatus
                // A null networkStatus counts as connected.
                if (handler == null || handler.isConnected()) {
                    // getAndSet(true) tests and claims the loading flag in one atomic step; a
                    // caller that finds it already set only logs, and the finally clears it once
                    // this load ends.
                    if (manager.isLoadingRemoteConfig.getAndSet(true)) {
                        manager.config.logger.log("Remote Config is being loaded already.")
                    } else {
                        try {
                            val ctx: PostHogRemoteConfigResponse? = manager.api.fetchRemoteConfig()
                            if (ctx != null) {
                                synchronized(manager.remoteConfigLock) {
                                    manager.processSessionRecording(ctx.sessionRecording, true)
                                    manager.processSurveys(ctx.surveys)
                                    manager.processErrorTracking(ctx.errorTracking, true)
                                    manager.processCapturePerformance(ctx.capturePerformance, true)
                                    // hasFeatureFlags is nullable; null takes the else branch and
                                    // marks flags as loaded without fetching them.
                                    if (ctx.hasFeatureFlags == true) {
                                        if (manager.config.preloadFeatureFlags) {
                                            // A blank or whitespace-only userId skips the flag
                                            // load and only logs.
                                            if (!userId.isBlank()) {
                                                manager.loadFeatureFlags(userId, organization, events, client, null, false)
                                            } else {
                                                manager.config.logger.log("Feature flags not loaded, distinctId is invalid: $userId")
                                            }
                                        }
                                    } else {
                                        // Taken while remoteConfigLock is held, so this path
                                        // always acquires remoteConfigLock before
                                        // featureFlagsLock.
                                        synchronized(manager.featureFlagsLock) {
                                            manager.isFeatureFlagsLoaded = true
                                            manager.onFeatureFlagsLoaded()
                                        }
                                    }
                                    manager.isRemoteConfigLoaded.set(true)
                                }
                                // isRemoteConfigLoaded is set inside the lock, but
                                // onRemoteConfigFinished runs after the lock is released.
                                manager.onRemoteConfigFinished()
                            } else if (!manager.isRemoteConfigLoaded.get()) {
                                manager.onRemoteConfigFinished()
                            }
                        } catch (exception: Throwable) {
                            manager.config.logger.log("Loading remote config failed: $exception")
                            if (!manager.isRemoteConfigLoaded.get()) {
                                manager.onRemoteConfigFinished()
                            }
                        } finally {
                            // Cleared on success, null response and exception alike, so the next
                            // call can load again.
                            manager.isLoadingRemoteConfig.set(false)
                        }
                    }
                } else {
                    manager.config.logger.log("Network isn't connected.")
                    if (!manager.isRemoteConfigLoaded.get()) {
                        manager.onRemoteConfigFinished()
                    }
                }
            }

            else -> {
                val launcher = first as ClipCoroutineAction
                val taskName = second as String
                val function = third as Function0<*>
                val liveData = fourth as androidx.lifecycle.f0
                val action = fifth as ResultFuture
                // Read once so that beginSection and endSection stay paired even if the tracing
                // state changes during the run.
                val loggingEnabled = AppUtil.isTraceTagEnabled()
                try {
                    if (loggingEnabled) {
                        // android.os.Trace rejects section names longer than 127 characters, so
                        // the name is shortened first.
                        Trace.beginSection(AppUtil.truncateTo127(taskName))
                    }

                    try {
                        function()
                        val state = OperationStates.SUCCESS
                        // The same SUCCESS value goes to liveData and completes action.
                        liveData.g(state)
                        action.set(state)
                    } catch (exception: Throwable) {
                        val error = OperationFailure(exception)
                        liveData.g(error)
                        action.setException(exception)
                    }

                } finally {
                    if (loggingEnabled) {
                        Trace.endSection()
                    }
                }
            }
        }
    }
}
