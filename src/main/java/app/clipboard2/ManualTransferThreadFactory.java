/*
 * Creates threads named manual-transfer-queue and marks them daemon, so they never keep the JVM
 * alive at exit.
 */
package app.clipboard2;

import java.util.concurrent.ThreadFactory;

public final class ManualTransferThreadFactory implements ThreadFactory {
   @Override
   public final Thread newThread(Runnable r) {
      Thread thread = new Thread(r, "manual-transfer-queue");
      thread.setDaemon(true);
      return thread;
   }
}
