/*
 * A no-argument click handler that passes its stored FileContactSecurityReview to a one-argument
 * callback and returns Unit.
 */
package app.ui.files;

import com.pritabex.app.data.repository.FileContactSecurityReview;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Contact/security stage button click.
 */
public final class ContactSecurityAction implements Function0 {
    public final Function1 action;
    public final FileContactSecurityReview contactRecord;
    public final int branch;

    public ContactSecurityAction(Function1 action, FileContactSecurityReview contactRecord, int $switch) {
        this.branch = $switch;
        this.action = action;
        this.contactRecord = contactRecord;
    }

    @Override
    public final Object invoke() {
        // Any branch other than 0 or 1, including 2, takes the default label. All three labels
        // make the same call with contactRecord.
        switch (branch) {
            case 0: {
                action.invoke(contactRecord);
                return Unit.INSTANCE;
            }
            case 1: {
                action.invoke(contactRecord);
                return Unit.INSTANCE;
            }
            default: {
                action.invoke(contactRecord);
                return Unit.INSTANCE;
            }
        }
    }
}
