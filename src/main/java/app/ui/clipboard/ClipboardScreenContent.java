/*
 * Re-invokes one of two composables with arguments captured earlier. Kinds 0 and 1 call
 * ClipboardScreenKt.ContactClipboardOffersCard, and any other kind calls
 * ContactsScreenKt.contactsList. Both argument shapes share the same fields, so the field names
 * fit only the offers card; for the contacts list the fields hold other arguments, as the first
 * constructor's assignments show.
 */
package app.ui.clipboard;

import androidx.compose.foundation.lazy.LazyListState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import app.ui.contacts.ContentState;
import app.ui.contacts.ContactsScreenKt;

public final class ClipboardScreenContent implements Function2 {
    public final int kind;
    /**
     * Holds a List for kinds 0 and 1 and a ContentState for the contacts list; the other Object
     * fields are likewise cast according to kind.
     */
    public final Object items;
    public final Object selectedIds;
    public final Object pendingIds;
    public final Function1 onSelect;
    public final Object failedIds;
    public final Function1 onRetry;
    public final Function1 onApply;
    public final Object dismissedIds;
    public final Function1 onDismiss;
    public final Object localIds;
    public final boolean isEnabled;
    public final Object modifier;
    /**
     * changedFlags and changedFlags2 are the caller's change masks, replayed on each invoke.
     */
    public final int changedFlags;
    public final int changedFlags2;

    /**
     * Always sets kind 2, the contacts list shape. The LazyListState, the three Function2 slots,
     * onEvent and onItemAction go into selectedIds, pendingIds, failedIds, dismissedIds, localIds
     * and modifier.
     */
    public ClipboardScreenContent(ContentState contentState, LazyListState lazyListState, Function2 topContent, Function1 onSelect, Function2 rowContent, Function1 onRetry, Function1 onApply, Function2 bottomContent, Function1 onDismiss, Function1 onEvent, boolean isEnabled, Function1 onItemAction, int changedFlags, int changedFlags2) {
        kind = 2;
        items = contentState;
        selectedIds = lazyListState;
        pendingIds = topContent;
        this.onSelect = onSelect;
        failedIds = rowContent;
        this.onRetry = onRetry;
        this.onApply = onApply;
        dismissedIds = bottomContent;
        this.onDismiss = onDismiss;
        localIds = onEvent;
        this.isEnabled = isEnabled;
        modifier = onItemAction;
        this.changedFlags = changedFlags;
        this.changedFlags2 = changedFlags2;
    }

    /**
     * index becomes kind and must be 0 or 1, since any other value sends these Sets and the
     * Modifier into the contacts list casts, which throw ClassCastException.
     */
    public ClipboardScreenContent(List list, boolean showSettings, Set selectedIds, Set pendingIds, Set failedIds, Set dismissedIds, Set localIds, Function1 onSelect, Function1 onRetry, Function1 onApply, Function1 onDismiss, Modifier modifier, int changedFlags, int changedFlags2, int index) {
        kind = index;
        items = list;
        isEnabled = showSettings;
        this.selectedIds = selectedIds;
        this.pendingIds = pendingIds;
        this.failedIds = failedIds;
        this.dismissedIds = dismissedIds;
        this.localIds = localIds;
        this.onSelect = onSelect;
        this.onRetry = onRetry;
        this.onApply = onApply;
        this.onDismiss = onDismiss;
        this.modifier = modifier;
        this.changedFlags = changedFlags;
        this.changedFlags2 = changedFlags2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // obj is the Composer, and obj2 is not used.
        switch (kind) {
            case 0: {
                List list = (List) items;
                Set selected = (Set) selectedIds;
                Set pending = (Set) pendingIds;
                Set failed = (Set) failedIds;
                Set dismissed = (Set) dismissedIds;
                Set local = (Set) localIds;
                Modifier modifier1 = (Modifier) modifier;
                Composer composer = (Composer) obj;
                // Bit 0, the force bit, is set on the first mask so the called composable runs
                // rather than skips; the second mask only passes through updateChangedFlags.
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1);
                int updateChangedFlags1 = RecomposeScopeImplKt.updateChangedFlags(changedFlags2);
                ClipboardScreenKt.ContactClipboardOffersCard(list, isEnabled, selected, pending, failed, dismissed, local, onSelect, onRetry, onApply, onDismiss, modifier1, composer, updateChangedFlags, updateChangedFlags1);
                return Unit.INSTANCE;
            }
            case 1: {
                List list = (List) items;
                Set selected = (Set) selectedIds;
                Set pending = (Set) pendingIds;
                Set failed = (Set) failedIds;
                Set dismissed = (Set) dismissedIds;
                Set local = (Set) localIds;
                Modifier modifier1 = (Modifier) modifier;
                Composer composer = (Composer) obj;
                // Kind 1 is handled exactly as kind 0.
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1);
                int updateChangedFlags1 = RecomposeScopeImplKt.updateChangedFlags(changedFlags2);
                ClipboardScreenKt.ContactClipboardOffersCard(list, isEnabled, selected, pending, failed, dismissed, local, onSelect, onRetry, onApply, onDismiss, modifier1, composer, updateChangedFlags, updateChangedFlags1);
                return Unit.INSTANCE;
            }
            // Reached from the first constructor, or from the second with a kind other than 0 or
            // 1; each field is cast back to its contacts list type.
            default: {
                ContentState contentState = (ContentState) items;
                LazyListState listState = (LazyListState) selectedIds;
                Function2 topContent = (Function2) pendingIds;
                Function2 rowContent = (Function2) failedIds;
                Function2 bottomContent = (Function2) dismissedIds;
                Function1 onEvent = (Function1) localIds;
                Function1 onItemAction = (Function1) modifier;
                Composer composer = (Composer) obj;
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1);
                int updateChangedFlags1 = RecomposeScopeImplKt.updateChangedFlags(changedFlags2);
                // Here onSelect, onRetry, onApply and onDismiss hold the contacts list callbacks
                // that the first constructor received in those same positions.
                ContactsScreenKt.contactsList(contentState, listState, topContent, onSelect, rowContent, onRetry, onApply, bottomContent, onDismiss, onEvent, isEnabled, onItemAction, composer, updateChangedFlags, updateChangedFlags1);
                return Unit.INSTANCE;
            }
        }
    }
}
