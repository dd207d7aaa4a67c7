/*
 * Runnable that delivers one captured boolean, boxed, to a SyncCallback each time it runs, so the
 * callback can be queued as a plain task.
 */
package app.clipboard2;

public final class BooleanCallbackTask implements Runnable {
   public final SyncCallback callback;
   public final boolean value;

   public BooleanCallbackTask(SyncCallback callback, boolean value) {
      this.callback = callback;
      this.value = value;
   }

   @Override
   public final void run() {
      boolean current = this.value;
      Boolean boxed = current;
      this.callback.invoke(boxed);
   }
}
