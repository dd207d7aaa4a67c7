package com.pritabex.app.data.repository;

import kotlin.jvm.functions.Function0;

// Dispatches one of the BatchRepository transfer actions selected by actionId.
public final class TransferActionInvoker implements Function0 {
  public final int actionId;

  public final BatchRepository repository;

  public final ManualTransferSession transfer;

  public TransferActionInvoker(BatchRepository repository, ManualTransferSession transfer, int actionId) {
    this.actionId = actionId;
    this.repository = repository;
    this.transfer = transfer;
  }

  @Override
  public final Object invoke() {
    // Only action 0 differs: it discards the transfer, then returns the state snapshot taken after
    // the discard.
    switch (actionId) {
      case 0:
        repository.transferActions.discard(transfer);
        return repository.transferState.snapshot();
      case 1:
        return repository.transferActions.execute(transfer);
      case 2:
        return repository.transferActions.execute(transfer);
      case 3:
        return repository.transferActions.execute(transfer);
      case 4:
        return repository.transferActions.execute(transfer);
      // Ids 1 through 4 and any other value all run execute on the same transfer.
      default:
        return repository.transferActions.execute(transfer);
    }
  }
}
