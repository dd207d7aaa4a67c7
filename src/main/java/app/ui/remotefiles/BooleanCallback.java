/*
 * Calls a stored one-argument callback with a fixed boolean chosen by id, so one class serves as a
 * no-argument action that can report either value.
 */
package app.ui.remotefiles;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class BooleanCallback implements Function0 {
   public final int id;
   public final Function1 callback;

   public BooleanCallback(Function1 callback, int id) {
      this.id = id;
      this.callback = callback;
   }

   @Override
   public final Object invoke() {
      // Id 0 passes false; every other id, not just 1, passes true.
      switch(this.id) {
         case 0: {
            Function1 callback = this.callback;
            Boolean value = false;
            callback.invoke(value);
            return Unit.INSTANCE;
         }
         default: {
            Function1 callback = this.callback;
            Boolean value = true;
            callback.invoke(value);
            return Unit.INSTANCE;
         }
      }
   }
}
