/*
 * Packs four sign-in reset actions on SignInViewModel into one Function0 selected by mode. Mode 0
 * ends a running submission and resets the screen only if its session is still current. Mode 2
 * runs mode 0 under the token store's lock and cancels pending work when nothing was cleared. Mode
 * 1 only drops the last session and the submitting flag. Any other mode tears down the current
 * operation and hands back the active job.
 */
package app.auth;

import app.clipboard3.SessionEntry;
import app.clipboard3.SessionStore;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.MutableStateFlow;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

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
                    // compareAndSet lets only one caller move submitting from true to false. If it
                    // was already false, this branch clears nothing and returns false.
                    if (viewModel.isSubmitting().compareAndSet(Boolean.TRUE, Boolean.FALSE)) {
                        SessionEntry session = viewModel.lastSession;
                        viewModel.lastSession = null;
                        viewModel.lastSessionResult = null;
                        // The session was read before the fields were nulled, so this check still
                        // sees it. A session that is no longer current leaves the UI unchanged and
                        // yields false.
                        if (session != null && viewModel.tokenStore.isOperationCurrent(session)) {
                            MutableStateFlow<SignInUiState> uiState = viewModel._uiState;
                            // The new state keeps only the device name; every other field starts
                            // fresh.
                            uiState.setValue(new SignInUiState(uiState.getValue().getDeviceName()));
                            viewModel.setServerLink(null);
                            cleared = true;
                        } else {
                            cleared = false;
                        }
                    } else {
                        cleared = false;
                    }
                    // Boxed as a Boolean for the Function0 result, which mode 2 casts back.
                    return cleared;
                }
            case 1:
                {
                    SignInViewModel viewModel = this.viewModel;
                    viewModel.lastSession = null;
                    viewModel.lastSessionResult = null;
                    MutableStateFlow<Boolean> isSubmitting = viewModel.isSubmitting();
                    Boolean submitting = Boolean.FALSE;
                    isSubmitting.setValue(submitting);
                    return Unit.INSTANCE;
                }
            case 2:
                {
                    SignInViewModel viewModel = this.viewModel;
                    boolean cleared;
                    // Runs a fresh mode 0 instance through runLocked and casts its result to
                    // Boolean. Example: if submitting is already false, mode 0 returns false and
                    // cancelPending runs.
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
                    // Read before clearing, so the token store can still be checked against this
                    // session.
                    SessionEntry pending = viewModel.currentSession;
                    SessionStore tokenStore = viewModel.tokenStore;
                    viewModel.currentSession = null;
                    viewModel.pendingResult = null;
                    if (pending != null && tokenStore.isOperationCurrent(pending)) {
                        // Only a pending session that is still current invalidates the store's
                        // operations; an older one is dropped without touching them.
                        tokenStore.invalidateOperations();
                    }
                    viewModel.lastSession = null;
                    viewModel.lastSessionResult = null;
                    MutableStateFlow<Boolean> isSubmitting = viewModel.isSubmitting();
                    Boolean submitting = Boolean.FALSE;
                    isSubmitting.setValue(submitting);
                    MutableStateFlow<SignInUiState> uiState = viewModel._uiState;
                    SignInUiState value = uiState.getValue();
                    // Copies the state with the fourth field set to false and all other fields
                    // kept.
                    uiState.setValue(value.copy(value.getEmail(), value.getCode(), value.getDeviceName(), false, value.getCodeSent(), value.getCodeFromAnotherDevice(), value.getStatus(), value.getError(), value.getAttemptEnded(), value.getDeviceLimitReached()));
                    Job job = viewModel.activeJob;
                    viewModel.activeJob = null;
                    // Detaches the active job and returns it; this branch does not cancel it.
                    return job;
                }
        }
    }
}
