/*
 * Draws the action button of a contact file security dialog inside a composition. Depending on
 * showSecurityButtons, the record's security state and the expanded flag, it shows an accept
 * button, an accept button for a changed contact, a reject button, or nothing. Each click handler
 * is a ContactSecurityAction stored in the composer and rebuilt only when the callback or the
 * contact record changes. Each enabled flag combines the expanded state, the sending and verified
 * flags and, for both accept buttons, whether the record has an active code. All inputs are fixed
 * at construction; only expandedState is read afresh at each composition.
 */
package app.ui.files;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;

import com.pritabex.app.data.repository.ContactSecurityState;
import com.pritabex.app.data.repository.FileContactSecurityReview;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Action button of the contact file security dialog.
 */
public final class ContactFileSecurityContent implements Function2 {
    public final FileContactSecurityReview contactRecordForDialog;
    public final boolean showSecurityButtons;
    /**
     * Its value is cast to Boolean on every read, so it must hold a Boolean. Reading it during
     * composition ties this content to later changes of the flag.
     */
    public final MutableState expandedState;
    public final boolean isVerified;
    public final boolean isSending;
    public final Function1 onAccept;
    public final Function1 onReject;

    public ContactFileSecurityContent(
            boolean showSecurityButtons,
            boolean isSending,
            boolean isVerified,
            FileContactSecurityReview contactRecordForDialog,
            Function1 onAccept,
            Function1 onReject,
            MutableState expandedState) {
        this.showSecurityButtons = showSecurityButtons;
        this.isSending = isSending;
        this.isVerified = isVerified;
        this.contactRecordForDialog = contactRecordForDialog;
        this.onAccept = onAccept;
        this.onReject = onReject;
        this.expandedState = expandedState;
    }

    @Override
    public final Object invoke(Object a, Object b) {
        Composer composer = (Composer) a;
        int $changed = ((Number) b).intValue();
        // When the low two bits of $changed are 2 and the composer allows skipping, the whole
        // group is skipped and the button drawn last time stays as it was.
        if ((($changed & 3) == 2 && composer.getSkipping())) {
            composer.skipToGroupEnd();
        } else {
            // The start event is emitted only while a trace is running, and the end call at the
            // bottom makes the same check so the events stay paired.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1711055832, $changed, -1,
                        "com.pritabex.app.ui.files.ContactFileSecurityDialog.<anonymous> (ContactFileSecurityDialog.kt:83)");
            }
            // First case: with the security buttons shown, a plain accept button is drawn. It is
            // enabled only when the dialog is expanded, no send is in progress, the contact is
            // verified and getActiveCode() is non-null. For example, expanded true, sending false
            // and verified true, with a null active code, gives a disabled button.
            if (showSecurityButtons) {
                // Each case opens its own replace group with a distinct key, so the composer keeps
                // one case's remembered handler apart from another's when the case switches.
                composer.startReplaceGroup(1943188737);
                boolean isEnabled = ((Boolean) expandedState.getValue()).booleanValue()
                        && !isSending
                        && isVerified
                        && contactRecordForDialog.getActiveCode() != null;
                composer.startReplaceGroup(1586708550);
                FileContactSecurityReview contactRecord = contactRecordForDialog;
                Function1 acceptAction = onAccept;
                boolean acceptChange = composer.changed(acceptAction);
                Object value = composer.rememberedValue();
                // The single bar evaluates both changed calls on every pass, so the composer
                // records the current callback and record each time. The handler is rebuilt when
                // either differs or nothing has been remembered yet.
                if ((acceptChange | composer.changed(contactRecord))
                        || value == Composer.Companion.getEmpty()) {
                    // Branch 0 tags this handler; invoking it passes contactRecord to onAccept.
                    value = new ContactSecurityAction(acceptAction, contactRecord, 0);
                    composer.updateRememberedValue(value);
                }
                Function0 onClick = (Function0) value;
                composer.endReplaceGroup();
                ButtonKt.TextButton(onClick, null, isEnabled, null, null, null, null, null, null,
                        (Function3) LambdaComposables.acceptButtonContent, composer, 805306368, 506);
                composer.endReplaceGroup();
            } else {
                // Without the security buttons, the record's state picks the case: Changed while
                // expanded gives the accept-changed button, Changed while collapsed gives the
                // reject button, and any other state draws nothing. For example, state Changed
                // with expandedState false falls through to the reject case.
                FileContactSecurityReview contactRecord = contactRecordForDialog;
                ContactSecurityState state = contactRecord.getState();
                ContactSecurityState changed = ContactSecurityState.Changed;
                if ((state == changed)
                        && ((Boolean) expandedState.getValue()).booleanValue()) {
                    composer.startReplaceGroup(1943514609);
                    // Same test as the first case minus the expanded flag, which this case already
                    // requires: enabled only when not sending, verified, and an active code
                    // exists.
                    boolean isEnabled = (isSending || !isVerified) || contactRecord.getActiveCode() == null
                            ? false : true;
                    composer.startReplaceGroup(1586718566);
                    Function1 acceptAction = onAccept;
                    boolean acceptChange = composer.changed(acceptAction);
                    Object value = composer.rememberedValue();
                    if ((acceptChange | composer.changed(contactRecord))
                            || value == Composer.Companion.getEmpty()) {
                        // Branch 1 marks this handler; it still calls onAccept, not onReject.
                        value = new ContactSecurityAction(acceptAction, contactRecord, 1);
                        composer.updateRememberedValue(value);
                    }
                    Function0 onClick = (Function0) value;
                    composer.endReplaceGroup();
                    ButtonKt.TextButton(onClick, null, isEnabled, null, null, null, null, null, null,
                            (Function3) LambdaComposables.acceptChangedButtonContent, composer, 805306368, 506);
                    composer.endReplaceGroup();
                } else if (contactRecordForDialog.getState() == changed) {
                    composer.startReplaceGroup(1943808334);
                    // The reject button ignores the active code: not sending and verified is
                    // enough, so it can be enabled while both accept buttons would not be.
                    boolean isEnabled = !isSending && isVerified;
                    composer.startReplaceGroup(1586727085);
                    FileContactSecurityReview contactRecord2 = contactRecordForDialog;
                    Function1 rejectAction = onReject;
                    boolean rejectChange = composer.changed(rejectAction);
                    Object value = composer.rememberedValue();
                    if ((rejectChange | composer.changed(contactRecord2))
                            || value == Composer.Companion.getEmpty()) {
                        // Branch 2 with onReject; clicking passes the record to the reject
                        // callback.
                        value = new ContactSecurityAction(rejectAction, contactRecord2, 2);
                        composer.updateRememberedValue(value);
                    }
                    Function0 onClick = (Function0) value;
                    composer.endReplaceGroup();
                    ButtonKt.TextButton(onClick, null, isEnabled, null, null, null, null, null, null,
                            (Function3) LambdaComposables.rejectButtonContent, composer, 805306368, 506);
                    composer.endReplaceGroup();
                } else {
                    // An empty group with its own key is still opened, so the group structure
                    // stays stable when no button is drawn.
                    composer.startReplaceGroup(1944008656);
                    composer.endReplaceGroup();
                }
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
