/*
 * Bundles fourteen numbered parameterless actions on a ClipboardViewModel into one Function0, plus
 * a default for any other number; the kind passed to the constructor picks the branch that invoke
 * runs. Some branches change the view model (active flag, pending clip, job and counter fields,
 * cached id sets) and push a new ClipboardUiState through updateState. Others act as suppliers
 * that return a session, a pair, a delay, a pending item or a history store. Several branches
 * first check that the view model scope's Job is still active and that the session store holds a
 * session, so nothing is started or returned after the scope is cancelled. The view model's
 * refreshTask is itself an instance of this class, and kinds 6 and 12 run it.
 */
package app.ui.clipboard;

import app.clipboard3.ClipboardSessionIdentity;
import app.clipboard3.SessionStore;
import app.clipboard.EncryptedHistoryStore;
import kotlinx.coroutines.Job;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.CoroutineScope;

public final class ClipboardActions implements Function0 {
    /**
     * Set once in the constructor; 0 to 13 select their own branch, and any other value falls to
     * the default branch, which shows a refresh-failure message.
     */
    public final int kind;
    public final ClipboardViewModel viewModel;

    public ClipboardActions(ClipboardViewModel clipboardViewModel, int i) {
        this.kind = i;
        this.viewModel = clipboardViewModel;
    }

    /**
     * Returns Unit for the side-effect kinds and a value for the supplier kinds; the declared type
     * is plain Object, so callers must know which kind they hold.
     */
    public final Object invoke() {
        // Stays null when a guarded branch finds no active scope or no session, so those suppliers
        // return null rather than throwing.
        Object result = null;
        switch (this.kind) {
            case 0: {
                this.viewModel.setActive(false);
                return Unit.INSTANCE;
            }
            case 1: {
                this.viewModel.setActive(true);
                return Unit.INSTANCE;
            }
            case 2: {
                ClipboardViewModel vm = this.viewModel;
                CoroutineScope scope = androidx.lifecycle.ViewModelKt.getViewModelScope(vm);
                SessionStore store = vm.sessionStore;
                // A missing or inactive Job means the view model scope has been cancelled, and
                // then no sync is started.
                Job job = (Job) scope.getCoroutineContext().get(Job.Key);
                if (job != null && job.isActive() && store.hasSession()) {
                    ClipboardSessionIdentity session = store.currentSession();
                    if (session != null) {
                        // Sync is requested before the pair is built, so a non-null result means a
                        // request was issued; the peer id is read from the state at this moment
                        // and may be null.
                        vm.requestSync(session, new SyncCallback(1));
                        result = TuplesKt.to(session, ((ClipboardUiState) vm.uiState.getValue()).peerId);
                    }
                }
                return result;
            }
            case 3: {
                // Retry delay grows with the number of failures so far.
                int failures = this.viewModel.retryState.failureCount;
                // Worked values: 0 failures give 5000 ms, 1 or 2 give 10000 ms, and 3 or more give
                // 30000 ms; the long is boxed into the Object result.
                return failures >= 3 ? 30000L : failures >= 1 ? 10000L : 5000L;
            }
            case 4: {
                ClipboardViewModel vm = this.viewModel;
                // Keeps the current state as the base and sets the fixed locked-key message; kind
                // 9 and the default branch use the same copy shape and differ only in the message.
                vm.updateState(ClipboardUiState.copy((ClipboardUiState) vm.uiState.getValue(), false, null, null, null, null, null,
                        "Locked on this phone \u2014 its key is still being delivered. If it stays locked it was copied before this device joined, so its key was never shared with it",
                        false, null, false, false, false, null, false, false, null, null, false, false, false, null,
                        null, null, false, null, null, null, null, null, null, null, null, false, null, false,
                        false, null, null, false, false, null, null, null, null, false, -65, 8191));
                return Unit.INSTANCE;
            }
            case 5: {
                ClipboardViewModel vm = this.viewModel;
                CoroutineScope scope = androidx.lifecycle.ViewModelKt.getViewModelScope(vm);
                SessionStore store = vm.sessionStore;
                Job job = (Job) scope.getCoroutineContext().get(Job.Key);
                // Uses the same scope and session guard as kind 2 but starts no sync, so it is a
                // read-only lookup of the current session.
                return job != null && job.isActive() && store.hasSession() ? store.currentSession() : result;
            }
            case 6: {
                ClipboardViewModel vm = this.viewModel;
                SessionStore store = vm.sessionStore;
                ClipboardActions refresh = vm.refreshTask;
                // Unregisters the task so the store no longer calls it, then runs it one last time
                // directly before dropping the pending clip.
                store.removeListener(refresh);
                refresh.invoke();
                vm.pendingClip = null;
                return Unit.INSTANCE;
            }
            case 7: {
                ClipboardViewModel vm = this.viewModel;
                // Take-and-clear: the first call hands out the pending clip, and later calls
                // return null until a new clip is stored.
                OwnedClipboardItem pending = vm.pendingClip;
                vm.pendingClip = null;
                return pending;
            }
            case 8: {
                ClipboardViewModel vm = this.viewModel;
                long now = System.currentTimeMillis();
                Job job = (Job) androidx.lifecycle.ViewModelKt.getViewModelScope(vm).getCoroutineContext().get(Job.Key);
                if (job != null && job.isActive()) {
                    long lastPoll = vm.lastPollAt;
                    SessionStore store = vm.sessionStore;
                    // Poll at most once every 15 seconds.
                    if (now - lastPoll >= 15000L && store.hasSession()) {
                        ClipboardSessionIdentity session = store.currentSession();
                        if (session != null) {
                            // The timestamp moves only when a session is actually handed out, so a
                            // call without a session does not use up the 15 s window; after kind
                            // 10 sets lastPollAt to 0, the next call passes the check at once.
                            vm.lastPollAt = now;
                            result = session;
                        }
                    }
                }
                return result;
            }
            case 9: {
                ClipboardViewModel vm = this.viewModel;
                vm.updateState(ClipboardUiState.copy((ClipboardUiState) vm.uiState.getValue(), false, null, null, null, null, null,
                        vm.context.getString(com.foldpair.app.R.string.clipboard_send_disabled_guidance), false, null,
                        false, false, false, null, false, false, null, null, false, false, false, null, null, null,
                        false, null, null, null, null, null, null, null, null, false, null, false, false, null,
                        null, false, false, null, null, null, null, false, -65, 8191));
                return Unit.INSTANCE;
            }
            case 10: {
                ClipboardViewModel vm = this.viewModel;
                // Jobs are only forgotten, not cancelled, here; polling, retry and transfer
                // counters return to zero, and the state gets an empty list and empty sets.
                vm.fetchJob = null;
                vm.sendJob = null;
                vm.lastPollAt = 0L;
                vm.retryState = new RetryState(0, false);
                vm.lastTransferAt = 0L;
                vm.transferCount = 0;
                vm.updateState(ClipboardUiState.copy((ClipboardUiState) vm.uiState.getValue(), false, null, null, null, null, null, null, false, null, false,
                        false, false, null, false, false, null, null, false, false, false, null, null, null, false,
                        null, null, null, null, null, null, null, null, false, null, false, false, null, "", false,
                        false, CollectionsKt.emptyList(), SetsKt.emptySet(), SetsKt.emptySet(), null, false,
                        -25165890, 223));
                return Unit.INSTANCE;
            }
            case 11: {
                ClipboardViewModel vm = this.viewModel;
                // Uses the injected store when there is one; otherwise it builds a new store from
                // the context on every call, so a caller that needs one shared instance must keep
                // the returned object.
                EncryptedHistoryStore store = vm.services.historyStore;
                return store == null ? new EncryptedHistoryStore(vm.context) : store;
            }
            case 12: {
                ClipboardViewModel vm = this.viewModel;
                // Both id sets and the snapshot are cleared under cacheLock as one step, so code
                // holding the same lock never sees them half-cleared; the refresh runs after the
                // lock is released.
                synchronized (vm.cacheLock) {
                    vm.knownClipIds.clear();
                    vm.knownDeviceIds.clear();
                    vm.lastSnapshot = null;
                }
                vm.refreshTask.invoke();
                return Unit.INSTANCE;
            }
            case 13: {
                ClipboardViewModel vm = this.viewModel;
                // Marks the fetch as finished by forgetting its job and updating the state; unlike
                // kind 10, the counters are left untouched.
                vm.fetchJob = null;
                vm.updateState(ClipboardUiState.copy((ClipboardUiState) vm.uiState.getValue(), false, null, null, null, null, null, null, false, null, false,
                        false, false, null, false, false, null, null, false, false, false, null, null, null, false,
                        null, null, null, null, null, null, null, null, false, null, false, false, null, null,
                        false, false, null, null, null, null, false, -2, 8191));
                return Unit.INSTANCE;
            }
            default: {
                // Any kind outside 0 to 13 lands here and shows a fixed refresh-failure message.
                ClipboardViewModel vm = this.viewModel;
                vm.updateState(ClipboardUiState.copy((ClipboardUiState) vm.uiState.getValue(), false, null, null, null, null, null,
                        "Could not refresh clipboard", false, null, false, false, false, null, false, false, null,
                        null, false, false, false, null, null, null, false, null, null, null, null, null, null,
                        null, null, false, null, false, false, null, null, false, false, null, null, null, null,
                        false, -65, 8191));
                return Unit.INSTANCE;
            }
        }
    }
}
