/*
 * Captures every argument of the clipboard recipient dialog as a (Composer, Int) function. When
 * invoked, it forwards the stored recipients, selection, pairing flag, delivery status, per-peer
 * statuses, own peer id, sending flag and three callbacks unchanged, with the composer supplied by
 * the caller.
 */
package app.ui.clipboard;

import com.pritabex.app.data.repository.DeliveryStatus;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ClipboardScreenComposable implements Function2 {
    public final List recipients;
    public final Set selected;
    public final boolean thisDevicePaired;
    public final DeliveryStatus deliveryStatus;
    public final Map statusByPeer;
    public final String selfPeerId;
    public final boolean sending;
    public final Function1 onToggle;
    public final Function0 onSend;
    public final Function0 dismissError;
    /**
     * Change flags from the original call; they are reused on every invocation rather than taken
     * from the int argument.
     */
    public final int $changed;

    public ClipboardScreenComposable(List list, Set set, boolean thisDevicePaired, DeliveryStatus deliveryStatus, Map statusByPeer, String selfPeerId, boolean sending, Function1 function1, Function0 function0, Function0 function02, int $changed) {
        this.recipients = list;
        this.selected = set;
        this.thisDevicePaired = thisDevicePaired;
        this.deliveryStatus = deliveryStatus;
        this.statusByPeer = statusByPeer;
        this.selfPeerId = selfPeerId;
        this.sending = sending;
        this.onToggle = function1;
        this.onSend = function0;
        this.dismissError = function02;
        this.$changed = $changed;
    }

    public final Object invoke(Object obj, Object obj2) {
        // The second argument is unboxed and then ignored, so the stored flags alone drive the
        // forwarded call.
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) obj;
        ((java.lang.Number) obj2).intValue();
        // Sets the low bit of the stored flags before updateChangedFlags normalizes them for the
        // dialog.
        int i = androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags($changed | 1);
        ClipboardScreen.ClipboardRecipientDialog(this.recipients, this.selected, this.thisDevicePaired, this.deliveryStatus, this.statusByPeer, this.selfPeerId, this.sending, this.onToggle, this.onSend, this.dismissError, composer, i);
        return Unit.INSTANCE;
    }
}
