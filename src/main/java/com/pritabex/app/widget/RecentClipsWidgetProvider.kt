/*
 * Draws the recent-clips home-screen widget. onUpdate loads the recent page once under the current
 * session identity and keeps up to three events with usable text. It then has the session store
 * apply a WidgetProjectionAction for each widget id while that identity is still current.
 * buildViews turns events into RemoteViews whose clip rows launch CopyClipActivity, carrying the
 * identity they were drawn for. A package replacement clears and refreshes the projections instead
 * of normal dispatch. Failures are reported once per refresh rather than once per widget.
 */
package com.pritabex.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import app.auth.AppUtil
import com.foldpair.app.R
import com.pritabex.app.MainActivity
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.data.repository.ClipboardRepository
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.SessionStore
import app.widget.RecentClipsWidgetUpdater
import app.widget.WidgetProjectionAction

class RecentClipsWidgetProvider : AppWidgetProvider() {
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface WidgetEntryPoint {
        fun clipboardRepository(): ClipboardRepository
        fun tokenStore(): SessionStore
    }

    override fun onReceive(context: Context, intent: Intent) {
        // After a package replacement the projection widgets are cleared, then refreshed, and the
        // broadcast is not handed to the superclass.
        if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            RecentClipsWidgetUpdater.clearProjectionWidgets(context)
            RecentClipsWidgetUpdater.refreshRecentClipsWidget(context)
            return
        }
        super.onReceive(context, intent)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Loads the recent clips once for all widget instances off the main thread;
        // the receiver is kept alive until the work has finished.
        val pendingResult = goAsync()
        // This scope is tied to no lifecycle; pendingResult.finish in finally is what ends the
        // receiver's extended window, whether the refresh succeeds, signs out, fails or is
        // cancelled.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val entryPoint = EntryPointAccessors.fromApplication(
                    context,
                    WidgetEntryPoint::class.java
                )
                val provider = entryPoint.tokenStore()
                val identity = provider.getIdentity()
                // When signed out, the store handles the widgets and no fetch runs.
                if (identity == null) {
                    provider.clearWidgetsIfSignedOut()
                    return@launch
                }
                // The identity is compared again inside runWithIdentity, so a session switched
                // since getIdentity draws nothing rather than the new account's clips.
                provider.runWithIdentity { current ->
                    if (current != identity) return@runWithIdentity
                    val history = entryPoint.clipboardRepository().fetchRecentPage(identity = current)
                    // Uses the same preview rule as buildViews: a non-blank textPreview, else
                    // text, cut to 200 chars. Events whose result is null or blank are dropped
                    // before take(3); e.g. [null text with blank preview, "a", "b", "c"] keeps
                    // "a", "b", "c", so every row that can show gets text.
                    val text = history.events
                        .filter { !(it.textPreview?.takeUnless(String::isBlank) ?: it.text)?.take(200).isNullOrBlank() }
                        .take(3)
                    // Limits the per-widget failure report to one per refresh, however many ids
                    // fail.
                    var stableFailureReported = false
                    for (appWidgetId in appWidgetIds) {
                        try {
                            provider.runIfIdentityCurrent(
                                identity,
                                WidgetProjectionAction(
                                    manager = appWidgetManager,
                                    appWidgetId = appWidgetId,
                                    provider = this@RecentClipsWidgetProvider,
                                    context = context,
                                    events = text,
                                    identity = identity,
                                )
                            )
                        } catch (error: CancellationException) {
                            // Cancellation is rethrown so it reaches the outer handler instead of
                            // being counted as a widget failure.
                            throw error
                        } catch (_: Exception) {
                            if (!stableFailureReported) {
                                AppUtil.reportFingerprint("widget_projection_update_failed")
                                stableFailureReported = true
                            }
                        }
                    }
                }
            } catch (_: CancellationException) {
                // Cancellation ends the refresh without a report.
            } catch (_: Exception) {
                // Any other failure, including one from the fetch, ends this refresh with a single
                // report.
                AppUtil.reportFingerprint("widget_projection_refresh_failed")
            } finally {
                pendingResult.finish()
            }
        }
    }

    companion object {
        /**
         * Three row views, matching take(3) in onUpdate; the order fixes which event each row
         * shows.
         */
        @JvmField
        val clipViewIds = intArrayOf(
            R.id.widget_clip_1,
            R.id.widget_clip_2,
            R.id.widget_clip_3,
        )

        @JvmStatic
        fun buildViews(
            provider: RecentClipsWidgetProvider,
            context: Context,
            events: List<ClipboardRecentEvent>,
            identity: ClipboardSessionIdentity?,
        ): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_recent_clips)
            // The header opens MainActivity whatever the content state, using request code 0.
            views.setOnClickPendingIntent(
                R.id.widget_header,
                PendingIntent.getActivity(
                    context, 0, Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )

            // An empty list or a missing identity hides all three rows and clears their text and
            // click intents, so no earlier row stays tappable.
            if (events.isEmpty() || identity == null) {
                views.setViewVisibility(R.id.widget_empty, View.VISIBLE)
                for (viewId in clipViewIds) {
                    views.setTextViewText(viewId, "")
                    views.setOnClickPendingIntent(viewId, null)
                    views.setViewVisibility(viewId, View.GONE)
                }
            } else {
                val epoch = identity.epoch
                views.setViewVisibility(R.id.widget_empty, View.GONE)
                var index = 0
                for (viewId in clipViewIds) {
                    // index is incremented as it is read, so rows take events 0, 1, 2 and the
                    // value left for the PendingIntent request code is 1, 2, 3.
                    val event = events.getOrNull(index++)
                    val text = event?.let { (it.textPreview?.takeUnless(String::isBlank) ?: it.text)?.take(200) }
                    // Fewer events than rows, or an event with no text, leaves that row hidden and
                    // inert.
                    if (text == null) {
                        views.setTextViewText(viewId, "")
                        views.setOnClickPendingIntent(viewId, null)
                        views.setViewVisibility(viewId, View.GONE)
                    } else {
                        views.setViewVisibility(viewId, View.VISIBLE)
                        // Whitespace runs collapse to single spaces, so "a\n\n b" shows as "a b".
                        val preview = text.replace(Regex("\\s+"), " ").trim()
                        views.setTextViewText(viewId, preview)
                        // The data URI carries the epoch and event id, which with the distinct
                        // request code keeps each row's PendingIntent separate under
                        // FLAG_UPDATE_CURRENT, since extras are not compared when matching
                        // intents.
                        val intent = Intent(context, CopyClipActivity::class.java)
                            .setData(
                                Uri.Builder()
                                    .scheme("pritabex-widget")
                                    .authority("clip")
                                    .appendPath(epoch.toString())
                                    .appendPath(event!!.id.toString())
                                    .build()
                            )
                        // FLAG_IMMUTABLE fixes the extras at draw time, so the tap carries exactly
                        // the identity the row was drawn for, which CopyClipActivity checks
                        // against the current one.
                        views.setOnClickPendingIntent(
                            viewId,
                            PendingIntent.getActivity(
                                context,
                                index,
                                intent
                                    .putExtra(CopyClipActivity.EXTRA_EVENT_ID, event.id)
                                    .putExtra(CopyClipActivity.EXTRA_OWNER_ACCOUNT, identity.accountId)
                                    .putExtra(CopyClipActivity.EXTRA_OWNER_DEVICE, identity.deviceId)
                                    .putExtra(CopyClipActivity.EXTRA_OWNER_RELAY, identity.relayUrl)
                                    .putExtra(CopyClipActivity.EXTRA_OWNER_EPOCH, epoch)
                                    .addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                            Intent.FLAG_ACTIVITY_NO_ANIMATION
                                    ),
                                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                            )
                        )
                    }
                }
            }

            return views
        }
    }
}
