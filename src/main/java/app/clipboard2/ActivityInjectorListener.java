/*
 * Defers Hilt member injection until an activity's context exists. Activity base constructors
 * register one of these with an integer id. When the context arrives, onContextAvailable casts the
 * stored activity to the class that id selects and calls its inject method.
 */
package app.clipboard2;

import android.content.Context;

import androidx.activity.ComponentActivity;
import androidx.activity.contextaware.OnContextAvailableListener;

import com.pritabex.app.MainActivity;
import com.pritabex.app.service.NotificationCopyActivity;
import com.pritabex.app.service.PasteToPritaBexActivity;
import com.pritabex.app.service.ShareReceiverActivity;
import com.pritabex.app.widget.CopyClipActivity;

public final class ActivityInjectorListener implements OnContextAvailableListener {
   /**
    * Fixed at construction. It alone picks the cast target in onContextAvailable, so it must agree
    * with the real class of activity.
    */
   public final int injectorId;
   public final ComponentActivity activity;

   public ActivityInjectorListener(ComponentActivity activity, int injectorId) {
      this.injectorId = injectorId;
      this.activity = activity;
   }

   @Override
   public final void onContextAvailable(Context context) {
      // injectorId must match the activity's class: 0 NotificationCopyActivity, 1
      // PasteToPritaBexActivity, 2 ShareReceiverActivity, 3 CopyClipActivity, anything else
      // MainActivity. A mismatch throws ClassCastException.
      switch (this.injectorId) {
         case 0:
            ((NotificationCopyActivity) this.activity).inject();
            break;
         case 1:
            ((PasteToPritaBexActivity) this.activity).inject();
            break;
         case 2:
            ((ShareReceiverActivity) this.activity).inject();
            break;
         case 3:
            ((CopyClipActivity) this.activity).inject();
            break;
         // Any id outside 0 to 3, negative ones included, lands here.
         default:
            ((MainActivity) this.activity).inject();
            break;
      }
   }
}
