/*
 * Renders the unblock text button for one contact in the contacts list. It caches a click callback
 * built from the unblock handler and the contact, and rebuilds it only when either of them
 * changes. The button carries a test tag that includes the contact's user id.
 */
package app.ui.contacts;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;

import app.clipboard2.ActionCallback;

import contacts.Contact;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * A composable slot taking (Composer, changed) that holds the unblock handler and the contact it
 * acts on.
 */
public final class ContactUnblockButton
        implements Function2 {

    public final Function2 onUnblock;
    public final Contact contact;

    public ContactUnblockButton(Function2 function2, Contact contact) {
        this.onUnblock = function2;
        this.contact = contact;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int changed = ((Number) obj2).intValue();
        if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1911698680, changed, -1, "com.pritabex.app.ui.contacts.contactsListItems.<anonymous>.<anonymous> (ContactsScreen.kt:933)");
            }
            // The replace group gives the remembered callback a fixed place in the composition
            // across recompositions.
            composer.startReplaceGroup(1412683878);
            Function2 function2 = this.onUnblock;
            boolean callbackChanged = composer.changed(function2);
            Contact contact = this.contact;
            // A change in either input, or an empty slot on first composition, forces a new
            // callback; otherwise the cached one is reused, so the button does not receive a new
            // onClick on every recomposition.
            boolean invalid = callbackChanged | composer.changed(contact);
            Object remembered = composer.rememberedValue();
            if (invalid || remembered == Composer.Companion.getEmpty()) {
                remembered = new ActionCallback(4, function2, contact);
                composer.updateRememberedValue(remembered);
            }
            Function0 onClick = (Function0) remembered;
            composer.endReplaceGroup();
            // The test tag joins a fixed prefix with the contact user id, so each row's button
            // gets its own tag; for example, user id 42 gives contact-unblock-42.
            ButtonKt.TextButton(onClick, TestTagKt.testTag(Modifier.Companion, "contact-unblock-" + contact.getContactUserId()), false, null, null, null, null, null, null, (Function3) ContactsScreenKt.getUnblockLabel(), composer, 805306368, 508);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
