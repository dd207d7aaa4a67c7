/*
 * Click handler that passes the inner item of an owned clipboard item to the onSelect callback,
 * keyed by an action code.
 */
package app.ui.clipboard;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ClipboardItemClickAction implements Function0 {
    public final int action;
    public final OwnedClipboardItem item;
    /**
     * Receives the result of getItem, not the OwnedClipboardItem wrapper.
     */
    public final Function1 onSelect;

    public ClipboardItemClickAction(int action, OwnedClipboardItem item, Function1 onSelect) {
        this.action = action;
        this.item = item;
        this.onSelect = onSelect;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Both branches run the same steps, so every action value behaves the same way, including
        // values not listed.
        switch (this.action) {
            case 0: {
                OwnedClipboardItem selected = this.item;
                // A null item makes the click do nothing; otherwise onSelect gets the item's event.
                if (selected != null) {
                    this.onSelect.invoke(selected.getItem());
                }
                return Unit.INSTANCE;
            }
            default: {
                OwnedClipboardItem selected = this.item;
                if (selected != null) {
                    this.onSelect.invoke(selected.getItem());
                }
                return Unit.INSTANCE;
            }
        }
    }
}
