/*
 * Wraps three composable calls so each can be replayed with a new Composer. Id 0 forwards a
 * ComposableLambdaImpl with six captured arguments. Id 1 shows ClipboardDetailDialog for a recent
 * event and cached device with five actions. The default case runs undoSnackbarEffect with a
 * clipboard store, snackbar host state, callbacks, text, a handler and an action. Captured values
 * sit in the Object fields d to j in constructor order and are cast back per case.
 */
package androidx.compose.runtime.internal;

import app.clipboard.ContactClipboardStore;

import androidx.compose.material3.SnackbarHostState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.pritabex.app.data.db.CachedDevice;
import com.pritabex.app.data.model.ClipboardRecentEvent;

import app.ui.clipboard.ClipboardScreenKt;

import app.ui.files.ContactOfferHelpers;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

// Shared body for several composable lambdas; b selects which one runs.
public final class h_2 implements Function2 {

    public final int b;
    public final Object d;
    public final Object e;
    public final Object f;
    public final Object g;
    public final Object h;
    public final Object i;
    public final Object j;
    /**
     * Flags from construction. Case 0 passes them beside the fresh int from invoke, and the other
     * cases ignore that int and pass this value with its lowest bit set.
     */
    public final int c;

    public h_2(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, Object seventh, int changed, int id) {
        this.b = id;
        this.d = first;
        this.e = second;
        this.f = third;
        this.g = fourth;
        this.h = fifth;
        this.i = sixth;
        this.j = seventh;
        this.c = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object first, Object second) {
        switch (this.b) {
            case 0:
                ComposableLambdaImpl composableLambdaImpl = (ComposableLambdaImpl) this.d;
                Composer composer = (Composer) first;
                int intValue = ((Integer) second).intValue();
                // Unlike the other cases, this returns whatever the lambda helper returns rather
                // than Unit, and it passes c without modification.
                return ComposableLambdaImpl.c(composableLambdaImpl, this.e, this.f, this.g, this.h, this.i, this.j, this.c, composer, intValue);
            case 1:
                ClipboardRecentEvent clipboardRecentEvent = (ClipboardRecentEvent) this.d;
                CachedDevice cachedDevice = (CachedDevice) this.e;
                Function0 firstAction = (Function0) this.f;
                Function0 secondAction = (Function0) this.g;
                Function0 thirdAction = (Function0) this.h;
                Function0 fourthAction = (Function0) this.i;
                Function0 fifthAction = (Function0) this.j;
                Composer detailComposer = (Composer) first;
                ((Integer) second).intValue();
                // For example, captured flags 4 become 5 after the OR, and that value goes through
                // updateChangedFlags before reaching the dialog.
                ClipboardScreenKt.ClipboardDetailDialog(clipboardRecentEvent, cachedDevice, firstAction, secondAction, thirdAction, fourthAction, fifthAction, detailComposer, RecomposeScopeImplKt.updateChangedFlags(this.c | 1));
                return Unit.INSTANCE;
            default:
                ContactClipboardStore contactClipboardStore = (ContactClipboardStore) this.d;
                SnackbarHostState snackbarHostState = (SnackbarHostState) this.e;
                Function1 firstCallback = (Function1) this.f;
                // The fourth captured slot must hold a String here, while in case 1 the same field
                // g holds a Function0, so the meaning of each field depends entirely on b.
                String text = (String) this.g;
                Function1 secondCallback = (Function1) this.h;
                Function2 handler = (Function2) this.i;
                Function0 action = (Function0) this.j;
                Composer snackbarComposer = (Composer) first;
                ((Integer) second).intValue();
                ContactOfferHelpers.undoSnackbarEffect(contactClipboardStore, snackbarHostState, firstCallback, text, secondCallback, handler, action, snackbarComposer, RecomposeScopeImplKt.updateChangedFlags(this.c | 1));
                return Unit.INSTANCE;
        }
    }
}
