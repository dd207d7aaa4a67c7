package app.auth;

import app.clipboard3.SessionEntry;
import app.clipboard3.SessionStore;
import app.flow.UiStateFlow;
import coroutines.LaunchedJob;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Mode 0 is a conditional reset, mode 1 a plain reset, mode 2 runs mode 0 under the store lock,
 * and any other mode is a full cancel.
 */
public final class JoinViewActions implements Function0<Object> {
    public final SignInViewModel viewModel;
    public final int mode;

    public JoinViewActions(final SignInViewModel viewModel, int mode) {
        this.viewModel = viewModel;
        this.mode = mode;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                {
                    SignInViewModel viewModel = this.viewModel;
                    boolean cleared;
                    // compareAndSet lets only one caller win while submitting. If not submitting,
                    // nothing is touched and false is returned. Once the flag flips, the session
                    // fields are cleared even if that session is no longer current.
                    if (viewModel.isSubmitting.compareAndSet(Boolean.TRUE, Boolean.FALSE)) {
                        SessionEntry session = viewModel.lastSession;
                        viewModel.lastSession = null;
                        viewModel.lastSessionResult = null;
                        if (session != null && viewModel.tokenStore.isOperationCurrent(session)) {
                            UiStateFlow uiState = viewModel.uiState;
                            // A fresh UiState keeps only the device name.
                            uiState.updateState(null, new UiState(((UiState) uiState.getValue()).deviceName));
                            viewModel.serverLink = null;
                            cleared = true;
                        } else {
                            cleared = false;
                        }
                    } else {
                        cleared = false;
                    }
                    return cleared;
                }
            case 1:
                {
                    SignInViewModel viewModel = this.viewModel;
                    viewModel.lastSession = null;
                    viewModel.lastSessionResult = null;
                    UiStateFlow isSubmitting = viewModel.isSubmitting;
                    Boolean submitting = Boolean.FALSE;
                    isSubmitting.updateState(null, submitting);
                    return Unit.INSTANCE;
                }
            case 2:
                {
                    SignInViewModel viewModel = this.viewModel;
                    boolean cleared;
                    // Mode 0 runs inside runLocked, so the check and clear cannot interleave with
                    // other store work. On false, pending work is cancelled instead.
                    if ((Boolean) viewModel.tokenStore.runLocked(new JoinViewActions(viewModel, 0))) {
                        cleared = true;
                    } else {
                        viewModel.cancelPending();
                        cleared = false;
                    }
                    return cleared;
                }
            default:
                {
                    SignInViewModel viewModel = this.viewModel;
                    SessionEntry pending = viewModel.pendingSession;
                    SessionStore tokenStore = viewModel.tokenStore;
                    viewModel.pendingSession = null;
                    viewModel.pendingSessionResult = null;
                    // The store's operation is cancelled only when the pending session is still
                    // current, so a newer operation is never cut off.
                    if (pending != null && tokenStore.isOperationCurrent(pending)) {
                        tokenStore.invalidateOperations();
                    }
                    viewModel.lastSession = null;
                    viewModel.lastSessionResult = null;
                    UiStateFlow isSubmitting = viewModel.isSubmitting;
                    Boolean submitting = Boolean.FALSE;
                    isSubmitting.updateState(null, submitting);
                    UiStateFlow uiState = viewModel.uiState;
                    uiState.updateState(null, UiState.copy((UiState) uiState.getValue(), null, null, false, false, null, null, false, false, 1015));
                    // The job is handed back, not cancelled here; the caller decides what to do
                    // with it.
                    LaunchedJob job = viewModel.pendingJob;
                    viewModel.pendingJob = null;
                    return job;
                }
        }
    }
}
