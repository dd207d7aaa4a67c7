/*
 * Deferred call that hands the captured iterator, flag and timeout to owner.updateIds and returns
 * Unit. Every invocation passes the same iterator object rather than a fresh one.
 */
package app.clipboard2;

import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class IteratorDrainTask implements Function0 {
   public final WorkEnqueuer owner;
   public final Iterator iterator;
   public final boolean flag;
   public final long timeoutMs;

   public IteratorDrainTask(WorkEnqueuer owner, Iterator iterator, boolean flag, long timeoutMs) {
      this.owner = owner;
      this.iterator = iterator;
      this.flag = flag;
      this.timeoutMs = timeoutMs;
   }

   @Override
   public final Object invoke() {
      boolean currentFlag = this.flag;
      long timeout = this.timeoutMs;
      owner.updateIds(iterator, currentFlag, timeout);
      return Unit.INSTANCE;
   }
}
