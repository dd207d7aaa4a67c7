/*
 * Defers passing one clipboard history item to a one-argument callback, so the call can be handed
 * around as a no-argument action.
 */
package app.ui.clipboard;

import app.clipboard.ContactClipboardHistoryView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ClipboardCallbackAction2 implements Function0 {
    /**
     * Every value, including any beyond 0 and 1, makes the same callback call with the same item,
     * so the kind does not change behaviour.
     */
    public final int kind;
    public final Function1 callback;
    public final ContactClipboardHistoryView item;

    public ClipboardCallbackAction2(Function1 callback, ContactClipboardHistoryView contactClipboardHistoryView, int i) {
        this.kind = i;
        this.callback = callback;
        this.item = contactClipboardHistoryView;
    }

    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                callback.invoke(item);
                return Unit.INSTANCE;
            }
            case 1: {
                callback.invoke(item);
                return Unit.INSTANCE;
            }
            default: {
                callback.invoke(item);
                return Unit.INSTANCE;
            }
        }
    }
}
