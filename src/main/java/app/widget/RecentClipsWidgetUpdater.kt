/*
 * Keeps the recent-clips widgets in step with the app: one function asks the provider to redraw
 * through an update broadcast, another overwrites every placed widget with empty content, and a
 * callable action draws a given event list for one widget. Failures in the two object functions
 * are caught and reported only as a trace tag.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import app.clipboard3.ClipboardSessionIdentity
import app.auth.AppUtil
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.widget.RecentClipsWidgetProvider

object RecentClipsWidgetUpdater {
    /**
     * Sends ACTION_APPWIDGET_UPDATE with the ids of placed RecentClipsWidgetProvider instances,
     * leaving the actual redraw to that provider.
     */
    fun refreshRecentClipsWidget(context: Context) {
        try {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(
                ComponentName(
                    context,
                    RecentClipsWidgetProvider::class.java
                )
            )
            // No placed widgets means no broadcast is sent.
            if (ids.isEmpty()) return
            val intent = Intent(context, RecentClipsWidgetProvider::class.java)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            context.sendBroadcast(intent)
        } catch (_: Exception) {
            AppUtil.traceTag("widget_projection_refresh_failed")
        }
    }

    fun clearProjectionWidgets(context: Context) {
        // Ensures the clear-failed tag is recorded at most once per call.
        var traced = false
        try {
            val manager = AppWidgetManager.getInstance(context)
            val appWidgetIds = manager.getAppWidgetIds(
                android.content.ComponentName(
                    context,
                    RecentClipsWidgetProvider::class.java
                )
            )
            val provider = RecentClipsWidgetProvider()
            for (appWidgetId in appWidgetIds) {
                // Each widget gets its own try, so one failing id does not stop the others from
                // being cleared with an empty list and a null identity.
                try {
                    manager.updateAppWidget(
                        appWidgetId,
                        RecentClipsWidgetProvider.buildViews(
                            provider,
                            context,
                            emptyList(),
                            null
                        )
                    )
                } catch (_: Exception) {
                    if (!traced) {
                        traced = true
                        AppUtil.traceTag("widget_projection_clear_failed")
                    }
                }
            }
        } catch (_: Exception) {
            // Only failures before the loop reach here; the check skips the tag if one was already
            // traced.
            if (!traced) {
                AppUtil.traceTag("widget_projection_clear_failed")
            }
        }
    }
}

/** Draws [events] into one widget; run under the session lock while [identity] is current. */
class WidgetProjectionAction(
    private val manager: AppWidgetManager,
    private val appWidgetId: Int,
    private val provider: RecentClipsWidgetProvider,
    private val context: Context,
    private val events: List<ClipboardRecentEvent>,
    private val identity: ClipboardSessionIdentity,
) : () -> Any? {
    /**
     * Returns Unit to fit the () -> Any? shape.
     */
    override fun invoke(): Any? {
        manager.updateAppWidget(
            appWidgetId,
            RecentClipsWidgetProvider.buildViews(provider, context, events, identity)
        )
        return Unit
    }
}
