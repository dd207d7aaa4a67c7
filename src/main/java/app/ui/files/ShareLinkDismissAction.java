/*
 * Dismiss callback for the share link handoff: it sets the holder's state flow to Dismissed and
 * then calls closeFn. Every kind takes the same steps, so the flow already holds Dismissed when
 * the close callback runs.
 */
package app.ui.files;

import kotlinx.coroutines.flow.MutableStateFlow;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ShareLinkDismissAction implements Function0 {
    public final ShareLinkHandoff holder;
    public final Function0 closeFn;
    public final int kind;

    public ShareLinkDismissAction(ShareLinkHandoff holder, Function0 closeFn, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.closeFn = closeFn;
    }

    @Override
    public final Object invoke() {
        MutableStateFlow uiStateFlow;
        switch (this.kind) {
            case 0:
                uiStateFlow = this.holder.stateFlow;
                uiStateFlow.setValue(ShareLinkHandoffState.Dismissed);

                this.closeFn.invoke();
                return Unit.INSTANCE;
            default:
                uiStateFlow = this.holder.stateFlow;
                uiStateFlow.setValue(ShareLinkHandoffState.Dismissed);

                this.closeFn.invoke();
                return Unit.INSTANCE;
        }
    }
}
