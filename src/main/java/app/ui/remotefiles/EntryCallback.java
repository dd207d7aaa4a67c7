/*
 * Passes its stored BrowseEntry to a one-argument selection callback when invoked. Every id,
 * whether 0, 1 or any other, takes the same path, so the behavior does not depend on the id.
 */
package app.ui.remotefiles;

import com.pritabex.app.data.model.BrowseEntry;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class EntryCallback implements Function0 {
   public final int id;
   public final BrowseEntry entry;
   public final Function1 onSelect;

   public EntryCallback(Function1 onSelect, BrowseEntry entry, int id) {
      this.id = id;
      this.onSelect = onSelect;
      this.entry = entry;
   }

   @Override
   public final Object invoke() {
      switch(this.id) {
         case 0:
            // The callback's return value is ignored; invoke always returns Unit.
            this.onSelect.invoke(this.entry);
            return Unit.INSTANCE;
         case 1:
            this.onSelect.invoke(this.entry);
            return Unit.INSTANCE;
         default:
            this.onSelect.invoke(this.entry);
            return Unit.INSTANCE;
      }
   }
}
