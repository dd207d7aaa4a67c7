/*
 * Shared no-argument callback that does nothing and returns Unit.
 */
package app.ui.remotefiles;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class NoopCallback implements Function0 {
   public static final NoopCallback INSTANCE = new NoopCallback();

   @Override
   public final Object invoke() {
      return Unit.INSTANCE;
   }
}
