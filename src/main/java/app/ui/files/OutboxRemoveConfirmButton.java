/*
 * Draws the final confirm button for removing one outbox item inside a composition. It is a text
 * button whose remembered click handler wraps removeAction and the confirm state, whose label is
 * the shared deleteButtonLabel lambda, and whose test tag names the item's file record.
 */
package app.ui.files;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;

import com.pritabex.app.data.db.OutboxItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Final outbox-item removal button.
 */
public final class OutboxRemoveConfirmButton implements Function2 {
    public final Function0 removeAction;
    public final OutboxItem outboxItem;
    public final MutableState confirmState;

    public OutboxRemoveConfirmButton(
            Function0 removeAction,
            OutboxItem outboxItem,
            MutableState confirmState) {
        this.removeAction = removeAction;
        this.outboxItem = outboxItem;
        this.confirmState = confirmState;
    }

    @Override
    public final Object invoke(Object a, Object b) {
        Composer composer = (Composer) a;
        int $changed = ((Number) b).intValue();
        // Low bits 2 plus a skipping composer leave the previously drawn button untouched.
        if ((($changed & 3) == 2 && composer.getSkipping())) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1272245939, $changed, -1,
                        "com.pritabex.app.ui.files.OutboxTransferRow.<anonymous>.<anonymous>.<anonymous> (FilesScreen.kt:2828)");
            }
            composer.startReplaceGroup(-578707261);
            Function0 removeAction = this.removeAction;
            // Only removeAction is a key. A new confirmState or outboxItem alone does not rebuild
            // the remembered action, which keeps the states it captured: it closes the confirm,
            // then removes.
            boolean changed = composer.changed(removeAction);
            Object value = composer.rememberedValue();
            if ((changed)
                    || value == Composer.Companion.getEmpty()) {
                // Because confirmState is set to false before removeAction runs, the confirm state
                // is already cleared even if removeAction throws.
                value = (Function0) () -> { confirmState.setValue(false); removeAction.invoke(); return Unit.INSTANCE; };
                composer.updateRememberedValue(value);
            }
            Function0 confirmAction = (Function0) value;
            composer.endReplaceGroup();
            // Unlike the handler, the test tag reads outboxItem on every composition. A record id
            // of 42 yields outbox_remove_confirm_42, so each row's button gets its own tag.
            androidx.compose.material3.ButtonKt.TextButton(confirmAction,
                    androidx.compose.ui.platform.TestTagKt.testTag(Modifier.Companion,
                            "outbox_remove_confirm_" + outboxItem.getFileRecordId()),
                    false,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    (Function3) LambdaComposables.deleteButtonLabel,
                    composer,
                    805306368,
                    508);
            // Closes the trace event opened above, under the same check.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
