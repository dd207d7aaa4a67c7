/*
 * Composable body that draws the send button of the clipboard recipient dialog. It works out the
 * enabled state from the recipient set, the sending flag and the delivery status. It then passes
 * onSend to a Material Button, whose content comes from ClipboardSendButtonContent built from the
 * same sending flag and status.
 */
package app.ui.clipboard;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;

import com.pritabex.app.data.repository.DeliveryStatus;

import java.util.Collection;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/* compiled from: ClipboardScreen.kt */
public final class ClipboardRecipientSendButton implements Function2 {
    public final DeliveryStatus deliveryStatus;
    public final Function0 onSend;
    public final Set recipients;
    public final boolean sending;

    public ClipboardRecipientSendButton(Set recipients, boolean sending, DeliveryStatus deliveryStatus, Function0 onSend) {
        this.recipients = recipients;
        this.sending = sending;
        this.deliveryStatus = deliveryStatus;
        this.onSend = onSend;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        int intValue = ((Number) changedArg).intValue();
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2132932380, intValue, -1, "com.pritabex.app.ui.clipboard.ClipboardRecipientDialog.<anonymous> (ClipboardScreen.kt:3203)");
            }
            // All three conditions must hold. With one recipient, sending false and status
            // Delivered, the button is disabled, and an empty set disables it whatever the other
            // two values are.
            boolean enabled = !((Collection) this.recipients).isEmpty() && !this.sending && this.deliveryStatus != DeliveryStatus.Delivered;
            // The test tag marks this node for lookups by tag, so any finder that uses this string
            // must match it exactly.
            Modifier modifier = TestTagKt.testTag(Modifier.Companion, "clipboard_recipient_send");
            // rememberComposableLambda keeps one lambda instance across recompositions and updates
            // it with the new content object, so the button content receives the current sending
            // and status values.
            ButtonKt.Button(this.onSend, modifier, enabled, null, null, null, null, null, null, ComposableLambdaKt.rememberComposableLambda(1949033772, true, new ClipboardSendButtonContent(this.sending, this.deliveryStatus), composer, 54), composer, 805306416, 504);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
