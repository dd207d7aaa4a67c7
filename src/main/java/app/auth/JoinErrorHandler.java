/*
 * Turns a failed device-link join into an error on the join screen, as a no-argument callback.
 * Each instance holds a JoinViewModel and a mode. invoke clears the pending device link in the
 * view model's token store, replaces the current JoinUiState with a copy carrying an error string
 * chosen by mode, and returns Unit.
 */
package app.auth;

import app.flow.UiStateFlow;

import com.foldpair.app.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class JoinErrorHandler implements Function0<Object> {
    public final JoinViewModel joinViewModel;
    /**
     * Chooses the error text: 0 is adoption refused, 1 is link expired, 2 is no session, and any
     * other value (for example 3 or -1) is declined.
     */
    public final int mode;

    public JoinErrorHandler(final JoinViewModel joinViewModel, int mode) {
        this.joinViewModel = joinViewModel;
        this.mode = mode;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                {
                    JoinViewModel joinViewModel = this.joinViewModel;
                    // In every branch the pending link is dropped before the new error state is
                    // published.
                    joinViewModel.tokenStore.clearPendingDeviceLink();
                    UiStateFlow uiStateFlow = joinViewModel.uiState;
                    // The copy uses the current state as its base and puts the localized message
                    // in the third argument. The final argument here differs from the other three
                    // branches, so keep this branch's value when editing it rather than pasting
                    // another branch's call.
                    uiStateFlow.updateState(null,
                            JoinUiState.copy((JoinUiState) uiStateFlow.getValue(), null, false,
                            joinViewModel.appContext.getString(R.string.join_err_adoption_refused), null, null, null, false,
                            false, null, null, false, false, false, 30191));
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    JoinViewModel joinViewModel = this.joinViewModel;
                    joinViewModel.tokenStore.clearPendingDeviceLink();
                    UiStateFlow uiStateFlow = joinViewModel.uiState;
                    uiStateFlow.updateState(null,
                            JoinUiState.copy((JoinUiState) uiStateFlow.getValue(), null, false,
                            joinViewModel.appContext.getString(R.string.join_err_link_expired), null, null, null, false,
                            false, null, null, false, false, false, 32239));
                    return Unit.INSTANCE;
                }
            case 2:
                {
                    JoinViewModel joinViewModel = this.joinViewModel;
                    joinViewModel.tokenStore.clearPendingDeviceLink();
                    UiStateFlow uiStateFlow = joinViewModel.uiState;
                    uiStateFlow.updateState(null,
                            JoinUiState.copy((JoinUiState) uiStateFlow.getValue(), null, false,
                            joinViewModel.appContext.getString(R.string.join_err_no_session), null, null, null, false,
                            false, null, null, false, false, false, 32239));
                    return Unit.INSTANCE;
                }
            // Any mode other than 0, 1 or 2 lands here, so a new mode needs its own case before
            // default or it will show the declined message.
            default:
                {
                    JoinViewModel joinViewModel = this.joinViewModel;
                    joinViewModel.tokenStore.clearPendingDeviceLink();
                    UiStateFlow uiStateFlow = joinViewModel.uiState;
                    uiStateFlow.updateState(null,
                            JoinUiState.copy((JoinUiState) uiStateFlow.getValue(), null, false,
                            joinViewModel.appContext.getString(R.string.join_err_declined), null, null, null, false, false,
                            null, null, false, false, false, 32239));
                    return Unit.INSTANCE;
                }
        }
    }
}
