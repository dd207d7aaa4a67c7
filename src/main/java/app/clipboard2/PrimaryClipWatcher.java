/*
 * Clipboard change listener that asks the controller to sync, with the ClipChanged trigger and
 * false, while its activity is still reachable.
 */
package app.clipboard2;

import android.app.Activity;
import android.content.ClipboardManager;

import app.clipboard.SyncTrigger;

import java.lang.ref.WeakReference;

public final class PrimaryClipWatcher implements ClipboardManager.OnPrimaryClipChangedListener {
   public final WeakReference activityRef;
   public final ClipboardSyncController handler;

   public PrimaryClipWatcher(WeakReference activityRef, ClipboardSyncController handler) {
      this.activityRef = activityRef;
      this.handler = handler;
   }

   @Override
   public void onPrimaryClipChanged() {
      // The weak reference lets the activity be collected; once it has been, changes are ignored.
      Activity activity = (Activity)this.activityRef.get();
      if (activity != null) {
         this.handler.syncClipboard(activity, SyncTrigger.ClipChanged, false);
      }

   }
}
