/*
 * Click handler that clears file history for the target's owner. It uses the inbox path when mode
 * is 0 and the outbox path for any other mode. Nothing is cleared unless the view model confirms
 * ownership. Both paths need a non-null snapshot from clearHistorySnapshot, and the outbox path
 * also needs a non-null operation from beginOutboxClear. pendingState is reset to null on every
 * call, whether or not anything was cleared.
 */
package app.ui.files;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.saveable.Saver;

import app.clipboard3.AuthSessionSnapshot;
import app.clipboard3.ClipboardSessionIdentity;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ClearHistoryAction implements Function0 {
    public final FilesViewModel viewModel;
    public final FileHistoryClearIntent target;
    public final int mode;
    public final MutableState errorState;
    public final MutableState pendingState;

    public ClearHistoryAction(FilesViewModel viewModel, FileHistoryClearIntent target, int mode, MutableState errorState, MutableState pendingState) {
        this.viewModel = viewModel;
        this.target = target;
        this.mode = mode;
        this.errorState = errorState;
        this.pendingState = pendingState;
    }

    @Override
    public Object invoke() {
        ClipboardSessionIdentity owner = this.target.getOwner();
        if (this.viewModel.isOwner(owner)) {
            int i = this.mode;
            MutableState errorState = this.errorState;
            Saver listSaver = FilesScreenKt.listSaver;
            // The old error is dropped before either clear starts, but only for an owned target; a
            // call for a non-owner leaves errorState as it was.
            errorState.setValue(null);
            if (i == 0) {
                AuthSessionSnapshot snapshot = FilesScreenKt.clearHistorySnapshot(this.viewModel, owner);
                if (snapshot != null) {
                    FilesScreenKt.clearInboxHistory(this.viewModel, snapshot);
                }
            } else {
                AuthSessionSnapshot snapshot2 = FilesScreenKt.clearHistorySnapshot(this.viewModel, owner);
                if (snapshot2 != null) {
                    FilesViewModel viewModel = this.viewModel;
                    FileUiOperation operation = FilesScreenKt.beginOutboxClear(viewModel, owner);
                    // A null operation from beginOutboxClear ends the outbox path quietly, so
                    // nothing is cleared even though a snapshot was already taken.
                    if (operation != null) {
                        FilesScreenKt.clearOutboxHistory(viewModel, operation, snapshot2);
                    }
                }
            }
        }
        Saver listSaver2 = FilesScreenKt.listSaver;
        // This runs outside the ownership check, so the pending request is discarded even when the
        // owner no longer matches.
        this.pendingState.setValue(null);
        return Unit.INSTANCE;
    }
}
