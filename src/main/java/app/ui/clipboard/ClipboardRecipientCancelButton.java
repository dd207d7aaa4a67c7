/*
 * Draws the cancel button of the clipboard recipient dialog as slot content, disabling it while
 * busy and building its label from the delivery status.
 */
package app.ui.clipboard;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;

import com.pritabex.app.data.repository.DeliveryStatus;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ClipboardRecipientCancelButton implements Function2 {
    public final boolean busy;
    public final Function0 onClick;
    public final DeliveryStatus status;

    public ClipboardRecipientCancelButton(boolean busy, Function0 function0, DeliveryStatus deliveryStatus) {
        this.busy = busy;
        this.onClick = function0;
        this.status = deliveryStatus;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        // When the low two bits equal 2, the parameters are unchanged and not forced, so the body
        // is skipped only if the composer is also skipping; any other value redraws.
        if ((((Number) obj2).intValue() & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(137629658, ((Number) obj2).intValue(), -1, "com.pritabex.app.ui.clipboard.ClipboardRecipientDialog.<anonymous> (ClipboardScreen.kt:3220)");
            }

            // The button is enabled only when busy is false and carries the
            // clipboard_recipient_cancel test tag. The label lambda is remembered under a fixed
            // key, so it keeps its identity between recompositions.
            ButtonKt.TextButton(onClick, TestTagKt.testTag(Modifier.Companion, "clipboard_recipient_cancel"), !busy, null, null, null, null, null, null, ComposableLambdaKt.rememberComposableLambda(-1114527939, true, new app.ui.clipboard.ComposeSlotLambda(status, 0), composer, 54), composer, 805306416, 504);

            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }

        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
