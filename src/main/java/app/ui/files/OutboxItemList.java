/*
 * Composes one row of a lazy outbox list for the index it is handed, looking up the OutboxItem in
 * items. For that item it builds five no-argument actions: retry, cancel, open, delete and share.
 * Each action is an OutboxItemAction remembered in its own replace group, so it is rebuilt only
 * when its callback or the item changes. OutboxTransferRow draws the row with these actions and
 * the shared flags, and a divider follows.
 */
package app.ui.files;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.DividerKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.pritabex.app.data.db.OutboxItem;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

public final class OutboxItemList implements Function4 {
    public final List items;
    public final boolean showDividers;
    public final Function1 onRetry;
    public final Function1 onCancel;
    public final Function1 onOpen;
    public final Function1 onDelete;
    public final Function1 onShare;
    public final Function0 onEmptyClick;
    public final boolean isExpanded;

    public OutboxItemList(List items, boolean showDividers, Function1 onRetry, Function1 onCancel, Function1 onOpen, Function1 onDelete, Function1 onShare, Function0 onEmptyClick, boolean isExpanded) {
        this.items = items;
        this.showDividers = showDividers;
        this.onRetry = onRetry;
        this.onCancel = onCancel;
        this.onOpen = onOpen;
        this.onDelete = onDelete;
        this.onShare = onShare;
        this.onEmptyClick = onEmptyClick;
        this.isExpanded = isExpanded;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3, Object obj4) {
        LazyItemScope lazyItemScope = (LazyItemScope) obj;
        int intValue = ((Number) obj2).intValue();
        Composer composer = (Composer) obj3;
        int intValue2 = ((Number) obj4).intValue();
        // If the caller left the bits under mask 6 unset, the scope is compared and 4 or 2 is ORed
        // in. For example, with intValue2 = 0 and an unchanged scope, this gives 2.
        int i = intValue2 & 6;
        Function1 onRetry = this.onRetry;
        if (i == 0) {
            intValue2 |= composer.changed(lazyItemScope) ? 4 : 2;
        }
        // The index follows the same pattern under mask 48: a changed index adds 32 and an
        // unchanged one adds 16. A fresh call with both values unchanged therefore ends with 2 |
        // 16 = 18.
        if ((intValue2 & 48) == 0) {
            intValue2 |= composer.changed(intValue) ? 32 : 16;
        }
        int i2 = intValue2;
        // The row is composed unless the masked flags equal exactly 146. With 18, 18 & 147 = 18,
        // which is not 146, so the row runs. shouldExecute also receives the lowest bit.
        if (composer.shouldExecute((i2 & 147) != 146, i2 & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, i2, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // intValue must be a valid index into items; List.get throws for an index out of
            // range.
            OutboxItem outboxItem = (OutboxItem) this.items.get(intValue);
            composer.startReplaceGroup(638159910);
            composer.startReplaceGroup(1683154585);
            // The two checks are joined with | rather than ||, so both comparisons run on every
            // pass.
            boolean changed = composer.changed(onRetry) | composer.changed(outboxItem);
            Object rememberedValue = composer.rememberedValue();
            // A new action is built when the callback or item changed, or on first composition
            // while the slot is still empty; otherwise the remembered one is reused.
            if (changed || rememberedValue == Composer.Companion.getEmpty()) {
                rememberedValue = new OutboxItemAction(onRetry, outboxItem, 0);
                composer.updateRememberedValue(rememberedValue);
            }
            Function0 retryAction = (Function0) rememberedValue;
            composer.endReplaceGroup();
            composer.startReplaceGroup(1683155164);
            Function1 onCancel = this.onCancel;
            boolean changed2 = composer.changed(onCancel) | composer.changed(outboxItem);
            Object rememberedValue2 = composer.rememberedValue();
            if (changed2 || rememberedValue2 == Composer.Companion.getEmpty()) {
                rememberedValue2 = new OutboxItemAction(onCancel, outboxItem, 1);
                composer.updateRememberedValue(rememberedValue2);
            }
            Function0 cancelAction = (Function0) rememberedValue2;
            composer.endReplaceGroup();
            composer.startReplaceGroup(1683156359);
            Function1 onOpen = this.onOpen;
            boolean changed3 = composer.changed(onOpen) | composer.changed(outboxItem);
            Object rememberedValue3 = composer.rememberedValue();
            if (changed3 || rememberedValue3 == Composer.Companion.getEmpty()) {
                rememberedValue3 = new OutboxItemAction(onOpen, outboxItem, 2);
                composer.updateRememberedValue(rememberedValue3);
            }
            Function0 openAction = (Function0) rememberedValue3;
            composer.endReplaceGroup();
            composer.startReplaceGroup(1683157384);
            Function1 onDelete = this.onDelete;
            boolean changed4 = composer.changed(onDelete) | composer.changed(outboxItem);
            Object rememberedValue4 = composer.rememberedValue();
            if (changed4 || rememberedValue4 == Composer.Companion.getEmpty()) {
                rememberedValue4 = new OutboxItemAction(onDelete, outboxItem, 3);
                composer.updateRememberedValue(rememberedValue4);
            }
            Function0 deleteAction = (Function0) rememberedValue4;
            composer.endReplaceGroup();
            composer.startReplaceGroup(1683159304);
            Function1 onShare = this.onShare;
            boolean changed5 = composer.changed(onShare) | composer.changed(outboxItem);
            Object rememberedValue5 = composer.rememberedValue();
            if (changed5 || rememberedValue5 == Composer.Companion.getEmpty()) {
                // Share uses switchId 4, which OutboxItemAction handles in its default branch. It
                // therefore passes the file record id, like open (2) and delete (3).
                rememberedValue5 = new OutboxItemAction(onShare, outboxItem, 4);
                composer.updateRememberedValue(rememberedValue5);
            }
            composer.endReplaceGroup();
            // showDividers, onEmptyClick and isExpanded pass straight through; only the five
            // wrapped actions are cached.
            FileItemComponents.OutboxTransferRow(outboxItem, this.showDividers, retryAction, cancelAction, openAction, deleteAction, (Function0) rememberedValue5, this.onEmptyClick, this.isExpanded, composer, 0);
            // A divider follows every row, including the last one.
            FileItemComponents.OutboxRowDivider(composer, 0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            // When skipped, the row from the previous composition is kept unchanged.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
