/*
 * Draws the cancel button of a contact-send dialog inside a composition. The click handler, a
 * ResetClipboardStateAction over the cancel state and the sending state, is created once for this
 * position in the composition and then reused from the composer. The label comes from the shared
 * screenContent23 lambda, and a fixed test tag marks the button.
 */
package app.ui.files;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;

import app.ui.clipboard.ResetClipboardStateAction;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Cancel button of contact-send dialog.
 */
public final class ContactSendCancelButton implements Function2 {
    public final MutableState cancelState;
    public final MutableState sendingStateForCancel;

    public ContactSendCancelButton(MutableState cancelState, MutableState sendingStateForCancel) {
        this.cancelState = cancelState;
        this.sendingStateForCancel = sendingStateForCancel;
    }

    @Override
    public final Object invoke(Object a, Object b) {
        Composer composer = (Composer) a;
        int $changed = ((Number) b).intValue();
        // As in the other dialog buttons, low bits 2 plus a skipping composer keep the previous
        // output and avoid the handler lookup.
        if ((($changed & 3) == 2 && composer.getSkipping())) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-385073205, $changed, -1,
                        "com.pritabex.app.ui.files.FilesScreen.<anonymous>.<anonymous> (FilesScreen.kt:2343)");
            }
            composer.startReplaceGroup(835780392);
            Object contact = composer.rememberedValue();
            // No keys are compared, so the handler is built only while the slot is empty. Later
            // instances with different cancelState or sendingStateForCancel objects still click
            // through to the first states captured.
            if (contact == Composer.Companion.getEmpty()) {
                contact = new ResetClipboardStateAction(cancelState, sendingStateForCancel, 4);
                composer.updateRememberedValue(contact);
            }
            Function0 cancelAction = (Function0) contact;
            composer.endReplaceGroup();
            // The modifier starts from Modifier.Companion, so the test tag is its only element;
            // files_contact_send_cancel is the tag UI tests look for.
            ButtonKt.TextButton(cancelAction,
                    TestTagKt.testTag(Modifier.Companion, "files_contact_send_cancel"), false,
                    null, null, null, null, null, null,
                    (Function3) ScreenLambdas.screenContent23, composer, 805306422, 508);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
