/*
 * A no-argument callback that writes one fixed update into a captured MutableState, chosen by an
 * integer code given at construction. Codes set true or false, a BillingPeriod, null, or flip a
 * Boolean. Others pass a fixed boolean to setter helpers in ContactsScreenKt, FilesScreenKt and
 * SavedClipsTabKt. Both fields are final, so one instance applies the same update on every call.
 */
package app.ui.clipboard;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.saveable.Saver;

import app.ui.components.BillingPeriod;
import app.ui.contacts.ContactsScreenKt;
import app.ui.files.FilesScreenKt;
import app.ui.savedclips.SavedClipsTabKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/* Applies one fixed update to the captured state, chosen by action. */
public final class StateSetterAction implements Function0 {
    /**
     * Codes 0 to 28 have their own case. Any other value, including 29 or a negative number,
     * reaches default.
     */
    public final int action;
    public final MutableState state;

    /**
     * The caller must pair each code with a state of matching type, since setValue accepts any
     * object. For example, code 2 on a Boolean state stores a BillingPeriod there without error.
     */
    public StateSetterAction(MutableState mutableState, int i) {
        this.action = i;
        this.state = mutableState;
    }

    @Override
    public final Object invoke() {
        switch (this.action) {
            case 0:
                this.state.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 1:
                this.state.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 2:
                this.state.setValue(BillingPeriod.ANNUAL);
                return Unit.INSTANCE;
            case 3:
                this.state.setValue(BillingPeriod.MONTHLY);
                return Unit.INSTANCE;
            case 4:
                this.state.setValue(null);
                return Unit.INSTANCE;
            case 5:
                // Codes 5 to 9 go through the contacts-screen helper instead of setValue: 5 and 6
                // pass false, 7 to 9 pass true.
                ContactsScreenKt.setStateValue(this.state, false);
                return Unit.INSTANCE;
            case 6:
                ContactsScreenKt.setStateValue(this.state, false);
                return Unit.INSTANCE;
            case 7:
                ContactsScreenKt.setStateValue(this.state, true);
                return Unit.INSTANCE;
            case 8:
                ContactsScreenKt.setStateValue(this.state, true);
                return Unit.INSTANCE;
            case 9:
                ContactsScreenKt.setStateValue(this.state, true);
                return Unit.INSTANCE;
            case 10:
                // Codes 4, 10 to 12, 15, 16, 18 and 22 all clear the state to null, so anything
                // reading it must accept null.
                this.state.setValue(null);
                return Unit.INSTANCE;
            case 11:
                this.state.setValue(null);
                return Unit.INSTANCE;
            case 12:
                this.state.setValue(null);
                return Unit.INSTANCE;
            case 13:
                // Codes 13 and 20 pass false to setFlagState. Codes 14 and 21 pass false to
                // setDialogShown, and 19 passes true.
                FilesScreenKt.setFlagState(this.state, false);
                return Unit.INSTANCE;
            case 14:
                FilesScreenKt.setDialogShown(this.state, false);
                return Unit.INSTANCE;
            case 15:
                this.state.setValue(null);
                return Unit.INSTANCE;
            case 16:
                this.state.setValue(null);
                return Unit.INSTANCE;
            case 17:
                this.state.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 18:
                Saver saver = FilesScreenKt.listSaver;
                this.state.setValue(null);
                return Unit.INSTANCE;
            case 19:
                FilesScreenKt.setDialogShown(this.state, true);
                return Unit.INSTANCE;
            case 20:
                FilesScreenKt.setFlagState(this.state, false);
                return Unit.INSTANCE;
            case 21:
                FilesScreenKt.setDialogShown(this.state, false);
                return Unit.INSTANCE;
            case 22:
                Saver saver2 = FilesScreenKt.listSaver;
                this.state.setValue(null);
                return Unit.INSTANCE;
            case 23:
                // The toggle unboxes the current value, so the state must hold a non-null Boolean.
                // Null throws NullPointerException and another type throws ClassCastException.
                // From false it writes true, and from true it writes false.
                this.state.setValue(!((Boolean) this.state.getValue()).booleanValue());
                return Unit.INSTANCE;
            case 24:
                this.state.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 25:
                this.state.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 26:
                Saver saver3 = FilesScreenKt.listSaver;
                this.state.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 27:
                // Same toggle as code 23, with the same need for a non-null Boolean.
                this.state.setValue(!((Boolean) this.state.getValue()).booleanValue());
                return Unit.INSTANCE;
            case 28:
                // Code 28 passes true to the saved-clips helper; default passes false.
                SavedClipsTabKt.setStateValue(this.state, true);
                return Unit.INSTANCE;
            default:
                SavedClipsTabKt.setStateValue(this.state, false);
                return Unit.INSTANCE;
        }
    }
}
