/*
 * Deferred call that runs finishGeneration on the captured queue with the captured delay and
 * returns Unit.
 */
package app.clipboard2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class QueueCallTask implements Function0 {
   public final int kind;
   public final WorkEnqueuer queue;
   public final long delayMs;

   public QueueCallTask(WorkEnqueuer queue, long delayMs, int kind) {
      this.kind = kind;
      this.queue = queue;
      this.delayMs = delayMs;
   }

   @Override
   public final Object invoke() {
      // Both branches make the same call, so kind does not change the outcome.
      switch (this.kind) {
         case 0:
            queue.finishGeneration(this.delayMs);
            return Unit.INSTANCE;
         default:
            queue.finishGeneration(this.delayMs);
            return Unit.INSTANCE;
      }
   }
}
