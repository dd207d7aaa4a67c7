/*
 * Wraps a contact clipboard offer response and a one-argument callback as a no-argument action
 * that hands the response to the callback and returns Unit.
 */
package app.ui.clipboard;

import com.pritabex.app.data.model.ContactClipboardOfferResponse;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ClipboardOfferAction implements Function0 {
    /**
     * All four branches, and any other value, make the identical callback call, so behaviour never
     * depends on which kind was passed.
     */
    public final int kind;
    public final Function1 callback;
    public final ContactClipboardOfferResponse response;

    public ClipboardOfferAction(Function1 callback, ContactClipboardOfferResponse response, int i) {
        this.kind = i;
        this.callback = callback;
        this.response = response;
    }

    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                callback.invoke(response);
                return Unit.INSTANCE;
            }
            case 1: {
                callback.invoke(response);
                return Unit.INSTANCE;
            }
            case 2: {
                callback.invoke(response);
                return Unit.INSTANCE;
            }
            default: {
                callback.invoke(response);
                return Unit.INSTANCE;
            }
        }
    }
}
