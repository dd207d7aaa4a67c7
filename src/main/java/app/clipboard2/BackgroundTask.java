/*
 * Runs one of four unrelated background jobs chosen by kind, and reads the four Object slots
 * differently for each kind. Kind 0 starts a manual-transfer future and routes its outcome to an
 * executor. Kind 1 computes a value for a waiting thread. Kind 2 attaches a draw listener to a
 * window's decor view. Any other kind cancels a list of schedulers and then reschedules them.
 * Slots are cast when run executes, so a kind paired with the wrong arguments throws
 * ClassCastException.
 */
package app.clipboard2;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.work.impl.WorkDatabase;

import app.dispatch.TaskRunnable;

import futures.ManagedFuture;

import io.sentry.android.core.ScreenshotEventProcessor;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import workids.WorkRef;
import workscheduling.SchedulingHelper;
import workscheduling.TaskScheduler;
import worksettings.WorkSettings;

public final class BackgroundTask implements Runnable {
   public final int kind;
   public final Object first;
   public final Object second;
   public final Object third;
   public final Object fourth;

   public BackgroundTask(int kind, Object first, Object second, Object third, Object fourth) {
      this.kind = kind;
      this.first = first;
      this.second = second;
      this.third = third;
      this.fourth = fourth;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            Function0 produceSharedCloseable = (Function0)this.first;
            String ioTaskId = (String)this.second;
            Executor databaseExecutor = (Executor)this.third;
            Function1 onFail = (Function1)this.fourth;

            ManagedFuture managedFuture;
            try {
               // An Exception from the producer, or a result that is not a ManagedFuture, is
               // caught here. The failure then goes to onFail on the database executor instead of
               // escaping run, and no listener is registered.
               managedFuture = (ManagedFuture)produceSharedCloseable.invoke();
            } catch (Exception e) {
               Log.w("ManualTransferWorker", "Manual-transfer queue " + ioTaskId + " failed");
               databaseExecutor.execute(new androidx.compose.material.ripple.a_2(onFail, 10));
               return;
            }

            // The listener runs on databaseExecutor once the future completes, carrying the same
            // queue id and onFail.
            managedFuture.addListener(new TaskRunnable(managedFuture, ioTaskId, onFail, 4), databaseExecutor);
            return;
         case 1:
            ScreenshotEventProcessor processor = (ScreenshotEventProcessor) this.first;
            AtomicReference hashRef = (AtomicReference) this.second;
            Activity activity = (Activity) this.third;
            CountDownLatch latch = (CountDownLatch) this.fourth;

            // The latch is counted down in finally, so a waiting thread is released whether or not
            // the call throws. If it throws, hashRef keeps its previous value and the exception
            // leaves run.
            try {
               hashRef.set(processor.a(activity));
               return;
            } finally {
               latch.countDown();
            }
         case 2:
            final Window window = (Window) this.first;
            final Window.Callback prevCallback = (Window.Callback) this.second;
            final Runnable screenshotCallback = (Runnable) this.third;
            final io.sentry.android.core.n0_2 options = (io.sentry.android.core.n0_2) this.fourth;
            final View decorView = window.peekDecorView();
            // With no decor view yet, nothing changes, including the window callback.
            if (decorView != null) {
               window.setCallback(prevCallback);
               final ViewTreeObserver observer = decorView.getViewTreeObserver();
               final io.sentry.android.core.internal.util.j_2 listener = new io.sentry.android.core.internal.util.j_2(decorView, screenshotCallback);
               // Throws NullPointerException when options is null, before the listener is
               // attached.
               options.getClass();
               observer.addOnDrawListener(listener);
            }

            return;
         default:
            List ioTasks = (List) this.first;
            WorkRef config = (WorkRef) this.second;
            WorkSettings scheduler = (WorkSettings) this.third;
            WorkDatabase db = (WorkDatabase) this.fourth;

            // Every scheduler cancels the spec id before the whole list goes to schedule, so
            // cancellation always precedes rescheduling.
            for (TaskScheduler ioTask : (Iterable<TaskScheduler>) ioTasks) {
               ioTask.cancel(config.specId);
            }

            SchedulingHelper.schedule(scheduler, db, ioTasks);
      }
   }
}
