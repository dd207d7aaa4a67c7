/*
 * Keeps AppFlags.pendingCount in step with activity start and stop events; the other lifecycle
 * callbacks do nothing.
 */
package app.startup

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Counts activities that are visible at the same time across one process. */
class StartedActivityTracker : Application.ActivityLifecycleCallbacks {
    override fun onActivityStarted(activity: Activity) {
        // Atomic, because the one counter is shared across every activity in the process.
        AppFlags.pendingCount.incrementAndGet()
    }

    override fun onActivityStopped(activity: Activity) {
        // updateAndGet applies ClampedDecrement to the counter as one atomic update.
        AppFlags.pendingCount.updateAndGet(app.startup.ClampedDecrement())
    }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
