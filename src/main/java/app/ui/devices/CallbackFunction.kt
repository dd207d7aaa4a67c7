package app.ui.devices

import android.content.SharedPreferences
import android.net.Uri
import android.view.View
import android.view.Window
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import app.startup.MainScreenContent
import app.ui.common.ActionLambda
import app.ui.contacts.LifecycleCallbackAdapter
import app.ui.clipboard.ClipboardDisposableEffect
import app.ui.files.FilesActionTask
import app.ui.files.KeySetupCallback
import app.ui.remotefiles.Crumb
import app.ui.remotefiles.FileListState
import app.ui.remotefiles.RemoteFilesComposables
import app.ui.remotefiles.RemoteBrowseViewModel
import app.auth.SignInViewModel
import com.google.crypto.tink.shaded.protobuf.w0_2
import com.posthog.internal.PostHogBatchEvent
import com.posthog.internal.PostHogFlagsRequest
import com.pritabex.app.MainActivity
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.model.DeviceLinkResponse
import com.pritabex.app.data.repository.DeviceLinkSession
import com.pritabex.app.data.repository.RepoSuspendLambda
import java.io.BufferedWriter
import java.io.OutputStream
import java.io.OutputStreamWriter
import kotlin.Lazy
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets

/** Shared one-argument callback; [caseId] selects the behaviour, [arg1] and [arg2] are its captured values. */
class CallbackFunction(val caseId: Int, val arg1: Any?, val arg2: Any?) : (Any?) -> Any? {

    constructor(arg1: Any?, arg2: Any?, url: String, caseId: Int) : this(caseId, arg1, arg2)

    override fun invoke(p1: Any?): Any? {
        when (caseId) {
            0 -> {
                val viewModel = arg1 as DevicesViewModel
                val session = arg2 as DeviceLinkSession
                val response = p1 as DeviceLinkResponse
                // The session is stored before the response is published, so anything reacting to
                // actionResult finds joinRepository already set.
                viewModel.joinRepository = session
                viewModel.actionResult.value = response
                return Unit
            }

            1 -> {
                val pageState = arg1 as MutableIntState
                val selectionState = arg2 as MutableState<Any?>
                val page = p1 as Int
                pageState.intValue = page
                // Changing the page always drops the current selection.
                selectionState.value = null
                return Unit
            }

            2 -> return kotlin.sequences.`SequencesKt___SequencesKt$minus$1`.a(
                arg1 as Ref.BooleanRef,
                arg2, p1
            )

            3 -> {
                val viewModel = arg1 as SignInViewModel
                val fieldState = arg2 as MutableState<TextFieldValue>
                val value = p1 as TextFieldValue
                fieldState.value = value
                viewModel.updateEmail(value.text)
                return Unit
            }

            4 -> {
                val prefs = arg1 as SharedPreferences
                val expandedState = arg2 as MutableState<Boolean>
                val expanded = p1 as Boolean
                expandedState.value = expanded
                // apply writes in the background; the state is updated first, so the UI does not
                // wait for the write.
                prefs.edit().putBoolean("remote_help_expanded", expanded).apply()
                return Unit
            }

            5 -> {
                val errorState = arg1 as MutableState<Any?>
                val flagState = arg2 as MutableState<Boolean>
                val confirmed = p1 as Boolean
                // The error is cleared on either answer, but the flag is set only on confirmation.
                errorState.value = null
                if (confirmed) RemoteFilesComposables.setFlag(flagState, true)
                return Unit
            }

            6 -> {
                val viewModel = arg1 as RemoteBrowseViewModel
                val listState = arg2 as FileListState
                val entry = p1 as BrowseEntry
                val pair = viewModel.findSession(listState.sessionKey)
                if (pair != null) {
                    val (state, session) = pair
                    val current = state as? FileListState
                    // Acts only if the session's current state still lists the entry, so a tap on
                    // an entry that is no longer listed does nothing.
                    if (current != null && current.entries.contains(entry)) {
                        val device = current.device
                        // Appends one crumb, so crumbs [a, b] become [a, b, entry].
                        val crumbs = current.crumbs + Crumb(entry.name, entry.path)
                        val task = RepoSuspendLambda(viewModel, device, crumbs, session, null)
                        viewModel.tokenStore.runTask(KeySetupCallback(session, viewModel, false, task))
                    }
                }
                return Unit
            }

            7 -> {
                val replay = arg1 as n6.d_2
                val config = replay.c_3
                val window = arg2 as Window
                val view = p1 as View
                try {
                    val mainHandler = replay.d
                    val dateProvider = config.J
                    config.R.javaClass
                    val onDraw = FilesActionTask(9, replay, view)
                    val onDrawThrottled = ActionLambda(replay, view, window, 18)
                    val drawListener = io.sentry.android.core.internal.util.j_2(
                        view,
                        mainHandler, dateProvider, onDraw, onDrawThrottled
                    )
                    if (h5.b_2.y(view)) {
                        val observer = view.viewTreeObserver
                        if (observer != null) {
                            observer.addOnDrawListener(drawListener)
                        }
                    }
                    // The tracker is stored for the view even when no draw listener was attached.
                    val tracker = o6.d_2(drawListener)
                    replay.e.put(view, tracker)
                } catch (e: Throwable) {
                    // Any failure is logged and not rethrown, so the caller carries on.
                    w0_2.y("Session Replay onDecorViewReady failed: ", e, '.', config.w)
                }
                return Unit
            }

            8 -> {
                val api = arg1 as r6.g0
                val attributesLazy = arg2 as Lazy<*>
                val records = p1 as List<*>
                val resourceAttributes = attributesLazy.value as Map<*, *>
                val config = api.a
                val sdkName = config.z
                val sdkVersion = config.A
                val resource = LinkedHashMap<Any?, Any?>()
                resource.putAll(resourceAttributes)
                // Written after the resource attributes, so these two keys override any entries
                // with the same name.
                resource["telemetry.sdk.name"] = sdkName
                resource["telemetry.sdk.version"] = sdkVersion
                val logRecords = records.map { item ->
                    val record = item as v6.a_2
                    val attributes = LinkedHashMap<Any?, Any?>()
                    val distinctId = record.g
                    val severity = record.b
                    val featureFlags = record.j
                    if (distinctId != null) {
                        attributes["posthogDistinctId"] = distinctId
                    }
                    val sessionId = record.h
                    if (sessionId != null) {
                        attributes["sessionId"] = sessionId
                    }
                    val screenName = record.i
                    if (screenName != null) {
                        attributes["screen.name"] = screenName
                    }
                    val appState = record.k
                    if (appState != null) {
                        attributes["app.state"] = appState
                    }
                    if (!featureFlags.isEmpty()) {
                        attributes["feature_flags"] = featureFlags
                    }
                    // The record's own attributes go in last and override derived keys such as
                    // sessionId.
                    attributes.putAll(record.c)
                    val logRecord = LinkedHashMap<Any?, Any?>()
                    logRecord["timeUnixNano"] = record.l
                    logRecord["observedTimeUnixNano"] = record.m
                    logRecord["severityNumber"] = severity.b
                    logRecord["severityText"] = severity.c
                    logRecord["body"] = mapOf("stringValue" to record.a)
                    // The attributes field is left out entirely when there are no attributes.
                    if (!attributes.isEmpty()) {
                        logRecord["attributes"] = s2.q0_2.U(attributes)
                    }
                    val traceId = record.d
                    if (traceId != null) {
                        logRecord["traceId"] = traceId
                    }
                    val spanId = record.e
                    if (spanId != null) {
                        logRecord["spanId"] = spanId
                    }
                    val flags = record.f
                    if (flags != null) {
                        // flags is written as an Int.
                        logRecord["flags"] = flags.toInt()
                    }
                    logRecord
                }

                val payload = mapOf(
                    "resourceLogs" to listOf(
                        mapOf(
                            "resource" to mapOf("attributes" to s2.q0_2.U(resource)),
                            "scopeLogs" to listOf(
                                mapOf(
                                    "scope" to mapOf("name" to sdkName, "version" to sdkVersion),
                                    "logRecords" to logRecords
                                )
                            )
                        )
                    )
                )

                // The token travels as a query parameter on the logs endpoint.
                val url = api.e() + "/i/v1/logs?token=" + config.u
                // Case 9 serializes this payload to the request stream.
                api.c(api.f(url, CallbackFunction(api, payload, url, 9)))
                return Unit
            }

            9 -> {
                val api = arg1 as r6.g0
                val payload = arg2 as Map<*, *>
                val stream = p1 as OutputStream
                val serializer = api.a.b()
                val charset = Charsets.UTF_8
                val writer = OutputStreamWriter(stream, charset)
                // The writer is flushed but never closed, so the stream stays open and remains the
                // caller's to close.
                val bufferedWriter = BufferedWriter(writer, 8192)
                serializer.a.toJson(payload, r6.e0().type, bufferedWriter)
                bufferedWriter.flush()
                return Unit
            }

            10 -> {
                val event = arg1 as PostHogBatchEvent
                val api = arg2 as r6.g0
                val stream = p1 as OutputStream
                // sentAt is stamped when the body is written, not when the batch was built.
                event.sentAt = api.a.J.c()
                val serializer = api.a.b()
                val charset = Charsets.UTF_8
                val writer = OutputStreamWriter(stream, charset)
                val bufferedWriter = BufferedWriter(writer, 8192)
                serializer.a.toJson(event, r6.z().type, bufferedWriter)
                bufferedWriter.flush()
                return Unit
            }

            11 -> {
                val api = arg1 as r6.g0
                val events = arg2 as List<*>
                val stream = p1 as OutputStream
                val serializer = api.a.b()
                val charset = Charsets.UTF_8
                val writer = OutputStreamWriter(stream, charset)
                val bufferedWriter = BufferedWriter(writer, 8192)
                serializer.a.toJson(events, r6.f0().type, bufferedWriter)
                bufferedWriter.flush()
                return Unit
            }

            12 -> {
                val api = arg1 as r6.g0
                val request = arg2 as PostHogFlagsRequest
                val stream = p1 as OutputStream
                val serializer = api.a.b()
                val charset = Charsets.UTF_8
                val writer = OutputStreamWriter(stream, charset)
                val bufferedWriter = BufferedWriter(writer, 8192)
                serializer.a.toJson(request, r6.b0().type, bufferedWriter)
                bufferedWriter.flush()
                return Unit
            }

            13 -> {
                val activity = arg1 as MainActivity
                val dialogState = arg2 as MutableState<Boolean>
                val rawLink = p1 as String
                activity.consumeDeepLinkFromActivityIntent(Uri.parse(rawLink))
                // The dialog is closed only after the link has been handed to the activity.
                MainScreenContent.setFlag(dialogState, false)
                return Unit
            }

            14 -> {
                val lifecycleOwner = arg1 as androidx.lifecycle.w_2
                val countState = arg2 as MutableIntState
                val lifecycleObserver = LifecycleCallbackAdapter(countState, 2)
                lifecycleOwner.lifecycle.a(lifecycleObserver)
                return ClipboardDisposableEffect(9, lifecycleOwner, lifecycleObserver)
            }

            else -> {
                val dispatcher = arg1 as y7.d_2
                val runnable = arg2 as a3.a_2
                // Removes only pending posts of this runnable; other callbacks on the handler stay
                // queued.
                dispatcher.b.removeCallbacks(runnable)
                return Unit
            }
        }
    }
}
