/*
 * Binds one outbox callback to one OutboxItem as a no-argument Function0. The argument the
 * callback receives depends on switchId: the item itself for 0 and 1, and its file record id for
 * every other value.
 */
package app.ui.files;

import com.pritabex.app.data.db.OutboxItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class OutboxItemAction implements Function0 {
    public final int switchId;
    public final Function1 onAction;
    public final OutboxItem item;

    /**
     * switchId is taken last but stored first. OutboxItemList uses 0 for retry, 1 for cancel, 2
     * for open, 3 for delete and 4 for share.
     */
    public OutboxItemAction(Function1 onAction, OutboxItem item, int switchId) {
        this.switchId = switchId;
        this.onAction = onAction;
        this.item = item;
    }

    @Override
    public final Object invoke() {
        // Each case makes exactly one callback call and then returns Unit.INSTANCE.
        switch (this.switchId) {
            case 0:
                this.onAction.invoke(this.item);
                return Unit.INSTANCE;
            case 1:
                this.onAction.invoke(this.item);
                return Unit.INSTANCE;
            case 2: {
                Function1 action = this.onAction;
                String fileRecordId = this.item.getFileRecordId();
                action.invoke(fileRecordId);
                return Unit.INSTANCE;
            }
            case 3: {
                Function1 action = this.onAction;
                String fileRecordId = this.item.getFileRecordId();
                action.invoke(fileRecordId);
                return Unit.INSTANCE;
            }
            default: {
                Function1 action = this.onAction;
                String fileRecordId = this.item.getFileRecordId();
                action.invoke(fileRecordId);
                return Unit.INSTANCE;
            }
        }
    }
}
