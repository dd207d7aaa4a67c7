/*
 * Packages a repository call on one manual transfer as a no-argument Kotlin function that returns
 * a Boolean. It also offers a static helper that queues an immediate manual-transfer run with
 * WorkManager.
 */
package com.pritabex.app.data.repository;

import android.content.Context;
import androidx.work.WorkManager;
import app.clipboard2.SyncScheduler;
import kotlin.jvm.functions.Function0;

// Dispatches one of the BatchRepository transfer actions selected by actionId.
public final class TransferActionInvoker implements Function0<Boolean> {
  /**
   * Picks the branch in invoke; only 0 behaves differently.
   */
  public final int actionId;

  public final BatchRepository repository;

  public final ManualTransferSession transfer;

  public TransferActionInvoker(BatchRepository repository, ManualTransferSession transfer, int actionId) {
    this.actionId = actionId;
    this.repository = repository;
    this.transfer = transfer;
  }

  /** Queues one manual-transfer worker run now. */
  public static void enqueueImmediateSync(Context context) {
    // The request is enqueued without a unique name, so calling this twice queues two runs.
    WorkManager.getInstance(context).enqueue(SyncScheduler.INSTANCE.buildManualTransfer(false, null));
  }

  @Override
  public final Boolean invoke() {
    switch (actionId) {
      case 0:
        // Discards the transfer first, so the result reports whether it is still current after the
        // discard.
        repository.discardTransfer(transfer);
        return repository.isTransferCurrent(transfer);
      case 1:
        return repository.isTransferCurrent(transfer);
      case 2:
        return repository.isTransferCurrent(transfer);
      case 3:
        return repository.isTransferCurrent(transfer);
      case 4:
        return repository.isTransferCurrent(transfer);
      // Ids 1 through 4 and any other value all check the same transfer.
      default:
        return repository.isTransferCurrent(transfer);
    }
  }
}
