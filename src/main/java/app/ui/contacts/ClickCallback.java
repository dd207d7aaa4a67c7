/*
 * Turns a one-argument callback and a shared folder into a no-argument action, so that a button's
 * onClick can hand the folder, or the folder's id, to code that expects one value.
 * SharedFolderRowLambda creates one with variant 1 and keeps it in composition memory.
 */
package app.ui.contacts;

import contacts.SharedFolder;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ClickCallback implements Function0 {
   public final Function1 callback;
   public final SharedFolder event;
   // Cases 0 and 1 pass the folder, the others pass its id
   public final int variant;

   public ClickCallback(Function1 callback, SharedFolder event, int variant) {
      this.variant = variant;
      this.callback = callback;
      this.event = event;
   }

   /**
    * Always returns Unit and discards whatever the callback returns. Any variant other than 0, 1
    * or 2 behaves like 2. The id branches call getFolderId, so they need a non-null event.
    */
   @Override
   public final Object invoke() {
      Unit result;
      String folderId;
      switch(this.variant) {
         case 0:
            this.callback.invoke(this.event);
            result = Unit.INSTANCE;
            return result;
         case 1:
            this.callback.invoke(this.event);
            result = Unit.INSTANCE;
            return result;
         case 2:
            folderId = this.event.getFolderId();
            this.callback.invoke(folderId);
            result = Unit.INSTANCE;
            return result;
         default:
            folderId = this.event.getFolderId();
            this.callback.invoke(folderId);
            result = Unit.INSTANCE;
            return result;
      }
   }
}
