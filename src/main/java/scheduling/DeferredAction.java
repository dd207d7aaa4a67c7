/*
 * Bundles two jobs, selected by constructor: a delayed hand-off onto an AttemptState's scheduler,
 * and an upload bookkeeping step. In schedule, mode 0 wraps a Runnable in DispatchRunnable and any
 * other mode wraps a Callable in WorkCallable; both get the completer and run on the scheduler
 * after delay in the stored TimeUnit. In execute, the upload form raises attempt counts, purges
 * events at the retry cap and records the next allowed backend call time.
 */
package scheduling;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.ui.callbacks.MenuCallbackAdapter;
import backoff.BackoffPolicy;
import status.RetryStatus;
import storage.ReplayEntry;
import storage.ReplayRecorder;
import sync.Job;
import time.Clock;
import upload.UploadCoordinator;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class DeferredAction implements FutureScheduler, Job {
    public final int mode;
    public final Object target;
    public final Object action;
    public final Object extra;
    public final long delay;

    /**
     * Sets mode 2. target, action and extra then hold the uploader, the events and the backoff
     * policy, and delay is the wait in milliseconds.
     */
    public DeferredAction(UploadCoordinator uploader, Iterable events, BackoffPolicy policy, long waitMillis) {
        mode = 2;
        target = uploader;
        this.action = events;
        this.extra = policy;
        this.delay = waitMillis;
    }

    /**
     * The caller picks the mode. action must be a Runnable for mode 0 and a Callable otherwise,
     * since schedule casts it that way.
     */
    public DeferredAction(AttemptState state, Object task, long delay, TimeUnit unit, int mode) {
        this.mode = mode;
        target = state;
        action = task;
        this.delay = delay;
        extra = unit;
    }

    @Override
    public ScheduledFuture schedule(MenuCallbackAdapter completer) {
        switch (mode) {
            case 0:
                {
                    AttemptState state = (AttemptState) target;
                    Runnable runnable = (Runnable) this.action;
                    TimeUnit unit = (TimeUnit) this.extra;
                    return state.scheduler.schedule(new DispatchRunnable(state, runnable, completer, 1), delay, unit);
                }
            default:
                {
                    AttemptState state = (AttemptState) target;
                    Callable callable = (Callable) this.action;
                    TimeUnit unit = (TimeUnit) this.extra;
                    // When the delay expires, WorkCallable mode 0 only submits the Callable to the
                    // state's executor, so the scheduler thread does not run the work itself.
                    return state.scheduler.schedule(new WorkCallable(state, callable, completer, 0), delay, unit);
                }
        }
    }

    // Counts another attempt for the events, drops those past the retry limit
    // and stores when the backend may be called next.
    @Override
    public Object execute() {
        UploadCoordinator uploader = (UploadCoordinator) target;
        Iterable events = (Iterable) this.action;
        BackoffPolicy policy = (BackoffPolicy) this.extra;
        ReplayRecorder store = (ReplayRecorder) uploader.eventStore;
        // With no events there is nothing to update and no id list is built, but the next call
        // time below is still stored.
        if (events.iterator().hasNext()) {
            String sql = "UPDATE events SET num_attempts = num_attempts + 1 WHERE _id in " + ReplayRecorder.toIdList(events);
            SQLiteDatabase database = store.getDatabase();
            database.beginTransaction();
            try {
                database.compileStatement(sql).execute();
                // Counted in the same transaction and before the delete, so each dropped event is
                // reported under its transport. Example: an event at 15 attempts reaches 16 here,
                // is counted, then deleted.
                Cursor cursor = database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE num_attempts >= 16 GROUP BY transport_name",
                        null);
                try {
                    while (cursor.moveToNext()) {
                        int count = cursor.getInt(0);
                        String transportName = cursor.getString(1);
                        store.recordDropped(count, RetryStatus.MAX_RETRIES_REACHED, transportName);
                    }
                } finally {
                    cursor.close();
                }
                database.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute();
                database.setTransactionSuccessful();
            } finally {
                // Runs even on an exception. If setTransactionSuccessful was not reached, the
                // increment and the delete are rolled back together.
                database.endTransaction();
            }
        }
        // Example: a clock time of 1000 and a delay of 500 store 1500 as the earliest next call.
        long nextCallTime = ((Clock) uploader.clock).getTime() + this.delay;
        store.runInTransaction(new ReplayEntry(nextCallTime, policy));
        return null;
    }
}
