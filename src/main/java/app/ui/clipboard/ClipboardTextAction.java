/*
 * Binds a contact to a callback that receives the contact's contactUserId when the action runs.
 */
package app.ui.clipboard;

import contacts.Contact;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ClipboardTextAction implements Function0 {
    public final Function1 callback;
    public final Contact holder;
    public final int kind;

    /**
     * Unlike the other actions in this package, kind comes last in the argument list.
     */
    public ClipboardTextAction(Function1 callback, Contact holder, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.holder = holder;
    }

    @Override
    public final Object invoke() {
        // All four cases and the default do the same thing: they read holder.contactUserId when
        // the action runs, not at construction, and pass it to callback, so a null holder fails
        // only at that point.
        switch (kind) {
            case 0:
            default:
                String contactUserId = holder.contactUserId;
                callback.invoke(contactUserId);
                return Unit.INSTANCE;
            case 1:
                contactUserId = holder.contactUserId;
                callback.invoke(contactUserId);
                return Unit.INSTANCE;
            case 2:
                contactUserId = holder.contactUserId;
                callback.invoke(contactUserId);
                return Unit.INSTANCE;
            case 3:
                contactUserId = holder.contactUserId;
                callback.invoke(contactUserId);
                return Unit.INSTANCE;
        }
    }
}
