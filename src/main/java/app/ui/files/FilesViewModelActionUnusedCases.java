// Kinds 0-5, 8-19, 21 and 28 of app.ui.files.FilesViewModelAction, which nothing in the app constructs; kept as they stand, out of the build.
package app.ui.files;
import kotlinx.coroutines.flow.MutableStateFlow;
import com.foldpair.app.R;
import com.pritabex.app.data.repository.RetryBackoffState;
import kotlinx.coroutines.Job;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

            case 0:
                // Kinds 0 and 2 run kind 18 while holding the tokenStore lock.
                this.viewModel.tokenStore.runLocked(new FilesViewModelAction(this.viewModel, 18));
                return Unit.INSTANCE;
            case 1:
                this.viewModel.refresh(true);
                return Unit.INSTANCE;
            case 2:
                this.viewModel.tokenStore.runLocked(new FilesViewModelAction(this.viewModel, 18));
                return Unit.INSTANCE;
            case 3:
                // Kind 3 runs the kind 7 reset under the tokenStore lock.
                this.viewModel.tokenStore.runLocked(new FilesViewModelAction(this.viewModel, 7));
                return Unit.INSTANCE;
            case 4:
                stateFlow = this.viewModel.shareLinkFlag;
                stateFlow.setValue(Boolean.TRUE);


                return Unit.INSTANCE;
            case 5:
                this.viewModel.messageFlow.setValue(this.viewModel.appContext.getString(R.string.files_msg_preparing_share_link));
                return Unit.INSTANCE;
            case 8:
                stateFlow = this.viewModel.dialogFlag;
                value = Boolean.TRUE;
                stateFlow.setValue(value);


                return Unit.INSTANCE;
            case 9:
                stateFlow = this.viewModel.shareLinkFlag;
                value = Boolean.TRUE;
                stateFlow.setValue(value);


                return Unit.INSTANCE;
            case 10:
                // Kinds 10, 11 and 16 return a boxed Boolean instead of Unit. Callers that need
                // the answer must read the return value.
                return this.viewModel.featureFlags.containsKey("enableContactFiles");
            case 11:
                return this.viewModel.featureFlags.containsKey("enableContactFiles");
            case 12:
                this.viewModel.shareLinks.setValue(CollectionsKt.emptyList());

                return Unit.INSTANCE;
            case 13:
                stateFlow = this.viewModel.dialogFlag;
                value = Boolean.TRUE;
                stateFlow.setValue(value);


                return Unit.INSTANCE;
            case 14:
                // Kind 14 removes the "security" key, not "enableContactFiles".
                this.viewModel.featureFlags.remove("security");
                this.viewModel.contactKeyPrompt.setValue(null);

                stateFlow = this.viewModel.dialogFlag;
                value = Boolean.FALSE;
                stateFlow.setValue(value);


                return Unit.INSTANCE;
            case 15:
                // Kind 15 marks the view model busy and closes the limit prompt.
                stateFlow = this.viewModel.busyFlag;
                value = Boolean.TRUE;
                stateFlow.setValue(value);

                this.viewModel.limitPrompt.setValue(null);

                return Unit.INSTANCE;
            case 16:
                return this.viewModel.featureFlags.containsKey("enableContactFiles");
            case 17:
                this.viewModel.ownCodesPrompt.setValue(null);

                // Kind 17 sets the dialog and refresh flags true, closes both prompts and reports
                // the decline.
                stateFlow = this.viewModel.dialogFlag;
                value = Boolean.TRUE;
                stateFlow.setValue(value);

                stateFlow = this.viewModel.refreshFlag;
                stateFlow.setValue(value);

                this.viewModel.contactPrompt.setValue(null);

                this.viewModel.messageFlow.setValue(this.viewModel.appContext.getString(R.string.files_own_codes_mismatch_declined));
                return Unit.INSTANCE;
            case 18:
                // The message is cleared only while the dialog flag is false. A shown dialog keeps
                // its message.
                if (!((Boolean) this.viewModel.dialogFlag.getValue())) {
                    this.viewModel.dialogMessage.setValue(null);

                }
                return Unit.INSTANCE;
            case 19:
                // Kind 19 is the full reset. Each job is cancelled before its field is nulled, so
                // no later code can reach a running job through these fields.
                this.viewModel.featureFlags.clear();
                Job cancellableJob = this.viewModel.importJob;
                if (cancellableJob != null) {
                    cancellableJob.cancel(null);
                }
                this.viewModel.importJob = null;
                Job cancellableJob2 = this.viewModel.refreshJob;
                if (cancellableJob2 != null) {
                    cancellableJob2.cancel(null);
                }
                this.viewModel.refreshJob = null;
                this.viewModel.pendingKeys.clear();
                stateFlow = this.viewModel.syncingFlag;
                // This FALSE is reused for every flag update below in this case.
                value = Boolean.FALSE;
                stateFlow.setValue(value);

                RetryBackoffState retryBackoffState = this.viewModel.retryState;
                // The four retry fields are reset while holding the state's own monitor. A reader
                // that synchronizes on it never sees a partial reset.
                synchronized (retryBackoffState) {
                    retryBackoffState.setPendingIds(null);
                    retryBackoffState.setAttempts(0);
                    retryBackoffState.setMaxAttempts(0);
                    retryBackoffState.setExhausted(false);
                }
                this.viewModel.shareLinks.setValue(CollectionsKt.emptyList());

                this.viewModel.contactKeyPrompt.setValue(null);

                this.viewModel.ownCodesPrompt.setValue(null);

                this.viewModel.dialogMessage.setValue(null);

                this.viewModel.dialogFlag.setValue(value);

                this.viewModel.refreshFlag.setValue(value);

                this.viewModel.contactPrompt.setValue(null);

                this.viewModel.securityFlag.setValue(value);

                this.viewModel.shareLinkFlag.setValue(value);

                this.viewModel.busyFlag.setValue(value);

                this.viewModel.messageFlow.setValue(null);

                this.viewModel.errorFlow.setValue(null);

                this.viewModel.limitPrompt.setValue(null);

                // Both file lists become empty lists, not null, so observers can iterate them
                // without a null check.
                this.viewModel.inboxFiles.setValue(CollectionsKt.emptyList());

                this.viewModel.outboxFiles.setValue(CollectionsKt.emptyList());

                this.viewModel.transferState.setValue(null);

                return Unit.INSTANCE;
            case 21:
                stateFlow = this.viewModel.dialogFlag;
                value = Boolean.TRUE;
                stateFlow.setValue(value);


                return Unit.INSTANCE;
            case 28:
                this.viewModel.ownCodesPrompt.setValue(null);

                this.viewModel.messageFlow.setValue(this.viewModel.appContext.getString(R.string.files_own_security_enabled));
                return Unit.INSTANCE;
