/*
 * Sets a Compose MutableState to a fixed boolean when invoked: id 0 writes true and every other id
 * writes false. One class therefore serves both for setting a flag and for clearing it.
 */
package app.ui.remotefiles;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SetFlagAction implements Function0 {
   public final int id;
   public final MutableState state;

   public SetFlagAction(MutableState state, int id) {
      this.id = id;
      this.state = state;
   }

   @Override
   public final Object invoke() {
      switch(this.id) {
         case 0:
            this.state.setValue(true);
            return Unit.INSTANCE;
         default:
            this.state.setValue(false);
            return Unit.INSTANCE;
      }
   }
}
