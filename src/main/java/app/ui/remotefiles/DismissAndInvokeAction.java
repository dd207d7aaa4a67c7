/*
 * Handles a menu choice for one BrowseEntry by closing the menu and then passing the entry to the
 * selection callback. Every id runs the same steps, so the id does not change the outcome.
 */
package app.ui.remotefiles;

import androidx.compose.runtime.MutableState;

import com.pritabex.app.data.model.BrowseEntry;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class DismissAndInvokeAction implements Function0 {
   public final int id;
   public final BrowseEntry entry;
   public final MutableState menuOpen;
   public final Function1 onSelect;

   public DismissAndInvokeAction(Function1 onSelect, BrowseEntry entry, MutableState menuOpen, int id) {
      this.id = id;
      this.onSelect = onSelect;
      this.entry = entry;
      this.menuOpen = menuOpen;
   }

   @Override
   public final Object invoke() {
      switch(this.id) {
         case 0:
            // The menu state is cleared before the callback runs, so a callback that reads or
            // reopens the menu finds it closed.
            this.menuOpen.setValue(false);
            this.onSelect.invoke(this.entry);
            return Unit.INSTANCE;
         case 1:
            this.menuOpen.setValue(false);
            this.onSelect.invoke(this.entry);
            return Unit.INSTANCE;
         default:
            this.menuOpen.setValue(false);
            this.onSelect.invoke(this.entry);
            return Unit.INSTANCE;
      }
   }
}
