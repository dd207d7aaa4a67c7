/*
 * Draws the confirm button of a contact-send dialog inside a composition. Its click handler is a
 * ContactCheckSecurityAction built from the view model, the FilePreview, the Android context and
 * two mutable states. That handler is stored in the composer and rebuilt only when the view model,
 * the preview or the context changes. The label is the shared screenContent22 lambda, and the
 * button carries a test tag for UI tests.
 */
package app.ui.files;

import android.content.Context;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;

import app.ui.clipboard.ContactCheckSecurityAction;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Send-confirm button of the contact-send dialog.
 */
public final class ContactSendConfirmButton implements Function2 {
    public final FilesViewModel sendRequest;
    public final MutableState sendEnabledState;
    public final FilePreview contactHandler;
    public final Context context;

    public ContactSendConfirmButton(
            FilesViewModel sendRequest,
            FilePreview contactHandler,
            Context context,
            MutableState sendingState,
            MutableState sendEnabledState) {
        this.sendRequest = sendRequest;
        this.contactHandler = contactHandler;
        this.context = context;
        this.sendingState = sendingState;
        this.sendEnabledState = sendEnabledState;
    }

    /**
     * Declared after the constructor but still a final instance field; the constructor assigns it
     * like the others, and the click handler captures it.
     */
    public final MutableState sendingState;

    @Override
    public final Object invoke(Object a, Object b) {
        Composer composer = (Composer) a;
        int $changed = ((Number) b).intValue();
        if ((($changed & 3) == 2 && composer.getSkipping())) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-149799667, $changed, -1,
                        "com.pritabex.app.ui.files.FilesScreen.<anonymous>.<anonymous> (FilesScreen.kt:2333)");
            }
            composer.startReplaceGroup(835760051);
            FilesViewModel sendRequest = this.sendRequest;
            // The view model and the context are compared by instance, and the preview with
            // changed. The two mutable states are not keys, so a new state object alone leaves the
            // earlier handler, with the states it captured, in place.
            boolean changedInstance = composer.changedInstance(sendRequest);
            FilePreview contactHandler = this.contactHandler;
            boolean changedContactHandler = composer.changed(contactHandler);
            boolean changedContext = composer.changedInstance(context);
            Object value = composer.rememberedValue();
            // Single bars make all three comparisons run on every pass, so each key's stored value
            // stays current.
            if ((changedInstance | changedContactHandler | changedContext)
                    || value == Composer.Companion.getEmpty()) {
                ContactCheckSecurityAction action =
                        new ContactCheckSecurityAction(sendRequest, contactHandler, context, sendingState, sendEnabledState, 4);
                composer.updateRememberedValue(action);
                value = action;
            }
            Function0 sendAction = (Function0) value;
            composer.endReplaceGroup();
            // screenContent22 is cast to Function3, the content slot type of TextButton, and
            // supplies the label. The files_contact_send_confirm tag lets UI tests find the
            // button.
            ButtonKt.TextButton(sendAction,
                    TestTagKt.testTag(Modifier.Companion, "files_contact_send_confirm"), false,
                    null, null, null, null, null, null,
                    (Function3) ScreenLambdas.screenContent22, composer, 805306416, 508);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
