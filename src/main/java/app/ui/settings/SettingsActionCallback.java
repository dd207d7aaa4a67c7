/*
 * Runs one settings-screen action on a `SettingsViewModel`, chosen by the integer id given at
 * construction, so a single class serves many buttons. Several ids only delegate to a view-model
 * method. Others replace the `SettingsUiState` held in `viewModel.uiState` with a copy of the
 * current value in which a few fields are set. Some of these also launch a coroutine in the view
 * model's scope after the state is written. The `uiState` flow is the shared state, and each
 * branch reads its current value at call time. Branch 14 builds a second instance of this class
 * with id 19 and hands it to the token store.
 */
package app.ui.settings;

import io.sentry.Sentry;

import app.clipboard3.AuthSessionSnapshot;
import app.clipboard3.SessionMismatchException;
import app.flow.UiStateFlow;
import app.data.queries.ContactKeyRequest;
import app.data.queries.PresenceDisabled;
import app.dispatch.CoroutineDispatchers;
import app.dispatch.IoDispatcher;
import app.coroutines.CoroutineLauncher;
import app.coroutines.DispatcherHolder;
import app.ui.savedclips.CoroutineAction;
import app.scope.ViewModelScope;
import app.tasks.AppComponentAdapter;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class SettingsActionCallback implements Function0 {
    /**
     * Selects the switch branch in `invoke`. Ids 0 through 22 have explicit cases, and any other
     * value, including negatives, falls to `default`.
     */
    public final int actionId;
    public final SettingsViewModel viewModel;

    public SettingsActionCallback(SettingsViewModel settingsViewModel, int i) {
        this.actionId = i;
        this.viewModel = settingsViewModel;
    }

    // State updates copy the current SettingsUiState; the two trailing ints mark which fields keep their value.
    @Override
    public final Object invoke() {
        int i = this.actionId;
        SettingsViewModel settingsViewModel = this.viewModel;
        // Several ids share a target: 0 and 6 reset transient flags, 1 and 7 clear all state, and
        // 2, 3, 4, 9, 11 and 12 refresh the server host.
        switch (i) {
            case 0:
                settingsViewModel.resetTransientFlags();
                return Unit.INSTANCE;
            case 1:
                settingsViewModel.clearAllState();
                return Unit.INSTANCE;
            case 2:
                settingsViewModel.refreshServerHost();
                return Unit.INSTANCE;
            case 3:
                settingsViewModel.refreshServerHost();
                return Unit.INSTANCE;
            case 4:
                settingsViewModel.refreshServerHost();
                return Unit.INSTANCE;
            case 5:
                {
                    // Logout runs only when a complete device snapshot exists and the logout
                    // dialog is showing. Otherwise the call returns with no state change and no
                    // coroutine.
                    SettingsViewModel settingsViewModel2 = this.viewModel;
                    UiStateFlow uiStateFlow = settingsViewModel2.uiState;
                    AuthSessionSnapshot findCompleteDevice = settingsViewModel2.findCompleteDevice();
                    if (findCompleteDevice != null) {
                        SettingsUiState settingsUiState = (SettingsUiState) uiStateFlow.getValue();
                        if (settingsUiState.showLogoutDialog) {
                            // Saved clips are targeted for deletion only when both flags hold. For
                            // example, with `hasSavedClips` true and `logoutDeleteSavedClips`
                            // false, the mode is `PresenceDisabled`, and only with both true is a
                            // `ContactKeyRequest` built from the snapshot's device id.
                            Object relayMode = settingsUiState.hasSavedClips && settingsUiState.logoutDeleteSavedClips
                                    ? new ContactKeyRequest(findCompleteDevice.deviceId) : PresenceDisabled.INSTANCE;
                            // The state is written before the background work starts, so the UI
                            // reflects the change even if the coroutine is slow or fails.
                            uiStateFlow.updateState(null,
                                    SettingsUiState.copy$default(settingsUiState, null, null, null, false, null, false, null, false, false, false, null,
                                    false, false, false, false, null, 0L, false, false, null, false, null, false, false,
                                    null, null, null, false, null, false, false, false, false, null, null, false, false,
                                    null, false, null, null, false, false, false, false, null, -10485761, 32767));
                            ViewModelScope tabVM = androidx.lifecycle.t0_2.i(settingsViewModel2);
                            CoroutineDispatchers coroutineDispatchers = DispatcherHolder.dispatchers;
                            // The logout work receives the same snapshot and mode computed above
                            // and runs on the IO dispatcher rather than the caller's thread.
                            CoroutineLauncher.launch(tabVM, IoDispatcher.INSTANCE, null, new CoroutineAction(settingsViewModel2, findCompleteDevice, relayMode, null, 3), 2);
                        }
                    }
                    return Unit.INSTANCE;
                }
            case 6:
                settingsViewModel.resetTransientFlags();
                return Unit.INSTANCE;
            case 7:
                settingsViewModel.clearAllState();
                return Unit.INSTANCE;
            case 8:
                {
                    // The account-deletion flow advances to the email step only when there are no
                    // saved clips or the saved-clips warning was acknowledged. With saved clips
                    // present and the warning not acknowledged, the state is left untouched.
                    UiStateFlow uiStateFlow = settingsViewModel.uiState;
                    if (!((SettingsUiState) uiStateFlow.getValue()).hasSavedClips || ((SettingsUiState) uiStateFlow.getValue()).savedClipsWarningAcknowledged) {
                        uiStateFlow.updateState(null,
                                SettingsUiState.copy$default((SettingsUiState) uiStateFlow.getValue(), null, null, null, false, null, false, null, false, false,
                                false, null, false, false, false, false, null, 0L, false, false, null, false, null,
                                false, false, DeleteAccountStep.ENTERING_EMAIL, null, null, false, null, false, false, false, false,
                                null, null, false, false, null, false, null, null, false, false, false, false, null,
                                -570425345, 32767));
                    }
                    return Unit.INSTANCE;
                }
            case 9:
                settingsViewModel.refreshServerHost();
                return Unit.INSTANCE;
            case 10:
                {
                    // Email submission needs a complete device snapshot. Without one, nothing
                    // happens.
                    UiStateFlow uiStateFlow = settingsViewModel.uiState;
                    AuthSessionSnapshot findCompleteDevice = settingsViewModel.findCompleteDevice();
                    if (findCompleteDevice != null) {
                        String email = StringsKt.trim(((SettingsUiState) uiStateFlow.getValue()).emailInput).toString();
                        if (StringsKt.isBlank(email)) {
                            // A blank email only stores the "Email is required" message in the
                            // state, and no network work is launched.
                            uiStateFlow.updateState(null,
                                    SettingsUiState.copy$default((SettingsUiState) uiStateFlow.getValue(), null, null, null, false, null, false, null, false,
                                    false, false, null, false, false, false, false, null, 0L, false, false, null, false,
                                    null, false, false, null, null, null, false, "Email is required", false, false,
                                    false, false, null, null, false, false, null, false, null, null, false, false,
                                    false, false, null, -536870913, 32767));
                        } else {
                            // A non-blank email first marks the state with a true flag in one
                            // field, then launches the submit coroutine with the trimmed address.
                            uiStateFlow.updateState(null,
                                    SettingsUiState.copy$default((SettingsUiState) uiStateFlow.getValue(), null, null, null, false, null, false, null, false,
                                    false, false, null, false, false, false, false, null, 0L, false, false, null, false,
                                    null, false, false, null, null, null, true, null, false, false, false, false, null,
                                    null, false, false, null, false, null, null, false, false, false, false, null,
                                    -805306369, 32767));
                            CoroutineLauncher.launch(androidx.lifecycle.t0_2.i(settingsViewModel), null, null, new EmailSubmitCoroutine(settingsViewModel, findCompleteDevice, email, null), 3);
                        }
                    }
                    return Unit.INSTANCE;
                }
            case 11:
                settingsViewModel.refreshServerHost();
                return Unit.INSTANCE;
            case 12:
                settingsViewModel.refreshServerHost();
                return Unit.INSTANCE;
            case 13:
                // OTP verification is handled entirely by the view model.
                settingsViewModel.otpVerifyRoutine();
                return Unit.INSTANCE;
            case 14:
                {
                    // The guard on `requestInProgress` keeps a second request from starting while
                    // one is still running, and a missing snapshot also skips the action.
                    AuthSessionSnapshot findCompleteDevice2 = settingsViewModel.findCompleteDevice();
                    if (findCompleteDevice2 != null && !((SettingsUiState) settingsViewModel.uiState.getValue()).requestInProgress) {
                        try {
                            // The token store receives a callback that runs branch 19 of this
                            // class if invoked. A `SessionMismatchException` ends the action here,
                            // so the coroutine below never launches for a mismatched session.
                            settingsViewModel.tokenStore.validateSession(findCompleteDevice2, new SettingsActionCallback(settingsViewModel, 19));
                        } catch (SessionMismatchException unused) {
                            return Unit.INSTANCE;
                        }
                        ViewModelScope scope = androidx.lifecycle.t0_2.i(settingsViewModel);
                        CoroutineDispatchers coroutineDispatchers2 = DispatcherHolder.dispatchers;
                        // `SettingsCoroutine` starts on the IO dispatcher only after
                        // `validateSession` returned normally.
                        CoroutineLauncher.launch(scope, IoDispatcher.INSTANCE, null, new SettingsCoroutine(settingsViewModel, findCompleteDevice2, null, 0), 2);
                    }
                    return Unit.INSTANCE;
                }
            case 15:
                {
                    // Branches 15, 16 and 17 refresh presence first and then write the state. Each
                    // sets a different field: 15 sets one boolean true, 16 sets another boolean
                    // true with a different second mask, and 17 moves the deletion step.
                    settingsViewModel.refreshPresence();
                    UiStateFlow uiStateFlow4 = settingsViewModel.uiState;
                    uiStateFlow4.updateState(null,
                            SettingsUiState.copy$default((SettingsUiState) uiStateFlow4.getValue(), null, null, null, false, null, false, null, false, false, false,
                            null, false, false, false, false, null, 0L, false, false, null, true, null, false, false,
                            null, null, null, false, null, false, false, false, false, null, null, false, false, null,
                            false, null, null, false, false, false, false, null, -14680065, 32767));
                    return Unit.INSTANCE;
                }
            case 16:
                {
                    settingsViewModel.refreshPresence();
                    UiStateFlow uiStateFlow5 = settingsViewModel.uiState;
                    uiStateFlow5.updateState(null,
                            SettingsUiState.copy$default((SettingsUiState) uiStateFlow5.getValue(), null, null, null, false, null, false, null, false, false, false,
                            null, false, false, false, false, null, 0L, false, false, null, false, null, false, false,
                            null, null, null, false, null, false, true, false, false, null, null, false, false, null,
                            false, null, null, false, false, false, false, null, Integer.MAX_VALUE, 32762));
                    return Unit.INSTANCE;
                }
            case 17:
                {
                    settingsViewModel.refreshPresence();
                    UiStateFlow uiStateFlow6 = settingsViewModel.uiState;
                    // The deletion flow is moved to the `CONFIRM_WARN` step after the presence
                    // refresh.
                    uiStateFlow6.updateState(null,
                            SettingsUiState.copy$default((SettingsUiState) uiStateFlow6.getValue(), null, null, null, false, null, false, null, false, false, false,
                            null, false, false, false, false, null, 0L, false, false, null, false, null, false, false,
                            DeleteAccountStep.CONFIRM_WARN, null, null, false, null, false, false, false, false, null, null, false,
                            false, null, false, null, null, false, false, false, false, null, -1644167169, 32767));
                    return Unit.INSTANCE;
                }
            case 18:
                {
                    // Toggles the advanced section: the new value is the negation of the value
                    // read from the same current state, so true becomes false and false becomes
                    // true.
                    UiStateFlow uiStateFlow7 = settingsViewModel.uiState;
                    uiStateFlow7.updateState(null,
                            SettingsUiState.copy$default((SettingsUiState) uiStateFlow7.getValue(), null, null, null, false, null, false, null, false, false, false,
                            null, false, false, false, false, null, 0L, false, false, null, false, null, false, false,
                            null, null, null, false, null, false, false, false, false, null, null, false, false, null,
                            false, null, null, false, !((SettingsUiState) uiStateFlow7.getValue()).advancedExpanded, false, false, null, -1, 30719));
                    return Unit.INSTANCE;
                }
            case 19:
                {
                    UiStateFlow uiStateFlow8 = settingsViewModel.uiState;
                    // Sets a single boolean to true. This is the branch that the callback given to
                    // `validateSession` in branch 14 runs.
                    uiStateFlow8.updateState(null,
                            SettingsUiState.copy$default((SettingsUiState) uiStateFlow8.getValue(), null, null, null, false, null, false, null, false, false, false,
                            null, false, false, false, false, null, 0L, false, true, null, false, null, false, false,
                            null, null, null, false, null, false, false, false, false, null, null, false, false, null,
                            false, null, null, false, false, false, false, null, -786433, 32767));
                    return Unit.INSTANCE;
                }
            case 20:
                {
                    // Cache-clear failure: a Sentry scope is entered first, then the localized
                    // failure message is loaded from the app context at call time and stored in
                    // the state for display.
                    Sentry.withScope(new AppComponentAdapter(14));
                    UiStateFlow uiStateFlow9 = settingsViewModel.uiState;
                    uiStateFlow9.updateState(null,
                            SettingsUiState.copy$default((SettingsUiState) uiStateFlow9.getValue(), null, null, null, false, null, false, null, false, false, false,
                            null, false, false, false, false, null, 0L, false, false,
                            settingsViewModel.appContext.getString(com.foldpair.app.R.string.settings_cache_clear_failed_msg), false, null,
                            false, false, null, null, null, false, null, false, false, false, false, null, null, false,
                            false, null, false, null, null, false, false, false, false, null, -786433, 32767));
                    return Unit.INSTANCE;
                }
            case 21:
                {
                    // Branches 21, 22 and `default` only write the state and call nothing else on
                    // the view model. They differ only in the masks passed to the copy.
                    UiStateFlow uiStateFlow10 = settingsViewModel.uiState;
                    uiStateFlow10.updateState(null,
                            SettingsUiState.copy$default((SettingsUiState) uiStateFlow10.getValue(), null, null, null, false, null, false, null, false, false, false,
                            null, false, false, false, false, null, 0L, false, false, null, false, null, false, false,
                            null, null, null, false, null, false, false, false, false, null, null, false, false, null,
                            false, null, null, false, false, false, false, null, -1342177281, 32767));
                    return Unit.INSTANCE;
                }
            case 22:
                {
                    UiStateFlow uiStateFlow11 = settingsViewModel.uiState;
                    uiStateFlow11.updateState(null,
                            SettingsUiState.copy$default((SettingsUiState) uiStateFlow11.getValue(), null, null, null, false, null, false, null, false, false, false,
                            null, false, false, false, false, null, 0L, false, false, null, false, null, false, false,
                            null, null, null, false, null, false, false, false, false, null, null, false, false, null,
                            false, null, null, false, false, false, false, null, -4194305, 32767));
                    return Unit.INSTANCE;
                }
            // Reached for any id without its own case, for example 23 or -1.
            default:
                {
                    UiStateFlow uiStateFlow12 = settingsViewModel.uiState;
                    uiStateFlow12.updateState(null,
                            SettingsUiState.copy$default((SettingsUiState) uiStateFlow12.getValue(), null, null, null, false, null, false, null, false, false, false,
                            null, false, false, false, false, null, 0L, false, false, null, false, null, false, false,
                            null, null, null, false, null, false, false, false, false, null, null, false, false, null,
                            false, null, null, false, false, false, false, null, Integer.MAX_VALUE, 32764));
                    return Unit.INSTANCE;
                }
        }
    }
}
