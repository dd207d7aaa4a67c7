/*
 * Adapts a one-argument callback into a no-argument action bound to one clipboard item, so the
 * item is fixed when the action is built and handed over when it runs.
 */
package app.ui.clipboard;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ClipboardCallbackAction implements Function0 {
    public final int kind;
    public final OwnedClipboardItem argument;
    public final Function1 callback;

    public ClipboardCallbackAction(int kind, OwnedClipboardItem argument, Function1 callback) {
        this.kind = kind;
        this.callback = callback;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        // All kinds share one branch.
        switch (kind) {
            case 0:
            default:
                callback.invoke(argument);
                return Unit.INSTANCE;
        }
    }
}
