package app.clipboard2

/**
 * Schedules the one delayed clipboard read after focus returns. [pendingCancel] cancels the retry
 * still waiting, if any; callers read and write it under this object's lock.
 */
class FocusRegainedRetryScheduler(
    val scheduleDelayedRetry: (Long, () -> Unit) -> () -> Unit,
) {
    var pendingCancel: (() -> Unit)? = null
}
