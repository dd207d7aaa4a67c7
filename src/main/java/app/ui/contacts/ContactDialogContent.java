/*
 * Supplies two composable content blocks behind one Function2, so a caller can pass either one as
 * a (Composer, changed) slot: the scrollable body of a contact detail dialog, or the top app bar
 * of the shared-folder browser. The constructor picks the variant and stores its inputs in shared
 * untyped fields. invoke switches on the variant, casts those fields back to their roles and emits
 * the matching UI. Each branch skips its work when the composer reports that nothing changed, and
 * it wraps the work in trace events only while tracing is active.
 */
package app.ui.contacts;

import app.ui.components.ComposeJvmNames;
import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.State;
import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import app.ui.components.PritaBexComponents;


import app.ui.sharedfolder.BrowserActionsContent;
import app.ui.sharedfolder.BrowserTitleContent;

import contacts.Contact;

import androidx.activity.result.ActivityResultLauncher;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Either the body of the contact detail dialog (variant 0) or the top app bar
 * of the shared-folder browser dialog (variant 1).
 */
public final class ContactDialogContent
        implements Function2 {

    /**
     * Only the constructors set this, to 0 for the contact dialog or 1 for the browser bar; invoke
     * sends any value other than 0 to the browser branch.
     */
    public final int variant;
    /**
     * The six role fields hold different inputs in each variant, so invoke must cast each one back
     * exactly as the matching constructor stored it; for example, primary is the title String in
     * variant 1 but the onCall Function1 in variant 0.
     */
    public final Object subject;
    public final Object primary;
    public final Function callback;
    public final boolean flag;
    public final Object secondary;
    public final Object tertiary;

    /**
     * Builds the browser top-bar variant; the title content and the actions content both receive
     * browserState, so they read the same state.
     */
    public ContactDialogContent(State browserState,
                                String title,
                                Function0 onDismiss,
                                boolean actionsEnabled,
                                ActivityResultLauncher filePickerLauncher,
                                State uiState) {
        this.variant = 1;
        this.subject = browserState;
        this.primary = title;
        this.callback = onDismiss;
        this.flag = actionsEnabled;
        this.secondary = filePickerLauncher;
        this.tertiary = uiState;
    }

    /**
     * Builds the contact dialog variant; the four callbacks are handed unchanged to a new dialog
     * body on each composition.
     */
    public ContactDialogContent(Contact contact,
                                boolean compactText,
                                Function1 onCall,
                                Function2 onMessage,
                                Function1 onDelete,
                                Function1 onAccept) {
        this.variant = 0;
        this.subject = contact;
        this.flag = compactText;
        this.primary = onCall;
        this.tertiary = onMessage;
        this.callback = onDelete;
        this.secondary = onAccept;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            case 0: {
                Composer composer = (Composer) obj;
                int changed = ((Number) obj2).intValue();
                // The low two bits of changed equal 2 when the caller reports no change; only
                // then, and only if the composer allows skipping, is the body skipped through
                // skipToGroupEnd.
                if ((changed & 3) != 2 || !composer.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(435251359, changed, -1, "com.pritabex.app.ui.contacts.ContactDetailDialog.<anonymous> (ContactsScreen.kt:1055)");
                    }
                    Contact contact = (Contact) this.subject;
                    Function1 onCall = (Function1) this.primary;
                    Function2 onMessage = (Function2) this.tertiary;
                    Function1 onDelete = (Function1) this.callback;
                    Function1 onAccept = (Function1) this.secondary;
                    boolean compactText = this.flag;
                    // The scroll body's content lambda is remembered under a fixed key, so the
                    // same ComposableLambda is reused across recompositions; each run builds a
                    // fresh ContactDetailDialogBody from the captured inputs, passes 0 as its
                    // changed flags and ignores the bodyChanged value it receives.
                    PritaBexComponents.DialogScrollBody(false, (Function3) ComposableLambdaKt.rememberComposableLambda(1802497002, true, (Function3) (scope, body, bodyChanged) -> { new ContactDetailDialogBody(contact, compactText, onCall, onMessage, onDelete, onAccept).invoke((ColumnScope) scope, (Composer) body, 0); return Unit.INSTANCE; }, composer, 54), composer, 48, 1);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            default: {
                Composer composer = (Composer) obj;
                int changed = ((Number) obj2).intValue();
                // browserState is read before the skip check, but it is used only on the composing
                // path.
                State browserState = (State) this.subject;
                if ((changed & 3) != 2 || !composer.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1277361991, changed, -1, "com.pritabex.app.ui.sharedfolder.SharedFolderBrowserDialog.<anonymous>.<anonymous> (SharedFolderBrowser.kt:871)");
                    }
                    String title = (String) this.primary;
                    // Each of the three bar slots is remembered under its own key, so the title,
                    // navigation and actions lambdas keep a stable identity while the values they
                    // capture may change.
                    ComposableLambda titleLambda = ComposableLambdaKt.rememberComposableLambda(-845358467, true, new BrowserTitleContent(browserState, title), composer, 54);
                    Function0 onDismiss = (Function0) this.callback;
                    ComposableLambda navigationLambda = ComposableLambdaKt.rememberComposableLambda(-434609281, true, ScreenLambdaSlots.sharedFolderCloseButton(onDismiss), composer, 54);
                    ActivityResultLauncher filePickerLauncher = (ActivityResultLauncher) this.secondary;
                    State uiState = (State) this.tertiary;
                    boolean actionsEnabled = this.flag;
                    // The title, navigation and actions slots go to the top app bar, and the other
                    // optional arguments are passed as null or zero.
                    ComposeJvmNames.TopAppBar_GHTll3U((Function2) titleLambda, null, (Function2) navigationLambda, (Function3) ComposableLambdaKt.rememberComposableLambda(-750200920, true, new BrowserActionsContent(actionsEnabled, filePickerLauncher, browserState, uiState), composer, 54), 0.0f, null, null, null, composer, 3462, 242);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
        }
    }
}
