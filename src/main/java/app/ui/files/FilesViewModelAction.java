/*
 * Callback that applies one fixed change to a FilesViewModel's state flows, chosen by kind when it
 * is built. Kinds 6, 20 and 25 set dialogFlag, and 6 and 20 also clear a message or prompt. Kind 7
 * resets several prompts and flags at once, and kind 22 turns off shareLinkFlag. Kinds 23, 24, 26
 * and 27, and every kind without its own case, post a localized message to messageFlow. The action
 * keeps no state between calls.
 */
package app.ui.files;

import kotlinx.coroutines.flow.MutableStateFlow;

import com.foldpair.app.R;
import com.pritabex.app.data.repository.RetryBackoffState;

import kotlinx.coroutines.Job;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class FilesViewModelAction implements Function0 {
    public final FilesViewModel viewModel;
    public final int kind;

    public FilesViewModelAction(final FilesViewModel viewModel, final int kind) {
        this.kind = kind;
        this.viewModel = viewModel;
    }

    @Override
    public final Object invoke() {
        MutableStateFlow stateFlow;
        Object value;
        switch (this.kind) {
            case 6:
                this.viewModel.dialogMessage.setValue(null);

                stateFlow = this.viewModel.dialogFlag;
                value = Boolean.TRUE;
                stateFlow.setValue(value);


                return Unit.INSTANCE;
            // This kind also drops the enableContactFiles feature flag. value stays Boolean.FALSE
            // from here on, so dialogFlag, refreshFlag and securityFlag all end false, and both
            // prompts end null.
            case 7:
                this.viewModel.featureFlags.remove("enableContactFiles");
                this.viewModel.ownCodesPrompt.setValue(null);

                stateFlow = this.viewModel.dialogFlag;
                value = Boolean.FALSE;
                stateFlow.setValue(value);

                stateFlow = this.viewModel.refreshFlag;
                stateFlow.setValue(value);

                this.viewModel.contactPrompt.setValue(null);

                stateFlow = this.viewModel.securityFlag;
                stateFlow.setValue(value);


                return Unit.INSTANCE;
            case 20:
                stateFlow = this.viewModel.dialogFlag;
                value = Boolean.TRUE;
                stateFlow.setValue(value);

                this.viewModel.contactKeyPrompt.setValue(null);

                return Unit.INSTANCE;
            case 22:
                stateFlow = this.viewModel.shareLinkFlag;
                value = Boolean.FALSE;
                stateFlow.setValue(value);


                return Unit.INSTANCE;
            case 23:
                this.viewModel.messageFlow.setValue(this.viewModel.appContext.getString(R.string.files_msg_offer_accepted));
                return Unit.INSTANCE;
            case 24:
                this.viewModel.messageFlow.setValue(this.viewModel.appContext.getString(R.string.files_msg_offer_accept_failed));
                return Unit.INSTANCE;
            case 25:
                stateFlow = this.viewModel.dialogFlag;
                value = Boolean.FALSE;
                stateFlow.setValue(value);


                return Unit.INSTANCE;
            // Kinds 26 and 27 close the contact key prompt before posting their message; they
            // differ only in which string is shown.
            case 26:
                this.viewModel.contactKeyPrompt.setValue(null);

                this.viewModel.messageFlow.setValue(this.viewModel.appContext.getString(R.string.files_msg_contact_key_accepted));
                return Unit.INSTANCE;
            case 27:
                this.viewModel.contactKeyPrompt.setValue(null);

                this.viewModel.messageFlow.setValue(this.viewModel.appContext.getString(R.string.files_msg_contact_key_changed_again));
                return Unit.INSTANCE;
            // Any kind without its own case, for example 0, lands here and reports the inbox as
            // cleared.
            default:
                this.viewModel.messageFlow.setValue(this.viewModel.appContext.getString(R.string.files_msg_inbox_cleared));
                return Unit.INSTANCE;
        }
    }
}
