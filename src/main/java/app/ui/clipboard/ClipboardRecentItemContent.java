/*
 * Draws one row of the recent clipboard history inside a lazy list. For the row's index it looks
 * up the event and wraps it with the current account owner when one exists. It collects that
 * event's applies, keeping one per receiving device, and remembers four click actions keyed on the
 * values they capture. It then renders the history item followed by a themed divider.
 */
package app.ui.clipboard;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;

import com.pritabex.app.data.model.ClipboardRecentApply;
import com.pritabex.app.data.model.ClipboardRecentEvent;
import app.clipboard2.ActionCallback;
import app.clipboard3.ClipboardSessionIdentity;
import app.ui.components.ComposeJvmNames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

import app.ui.theme.FoldpairColors;
import app.ui.theme.FoldpairPalette;

public final class ClipboardRecentItemContent implements Function4 {
    public final List events;
    public final boolean isSelectable;
    public final ClipboardViewModel viewModel;
    public final MutableState selectedState;
    public final Function1 onApply;
    public final Function1 onDismiss;
    public final State uiState;

    /**
     * events is indexed directly by the lazy list index, so it must hold at least as many entries
     * as the list declares items.
     */
    public ClipboardRecentItemContent(List arrayList, boolean z, ClipboardViewModel clipboardViewModel, MutableState mutableState, Function1 function1, Function1 function12, State state) {
        events = arrayList;
        isSelectable = z;
        viewModel = clipboardViewModel;
        selectedState = mutableState;
        onApply = function1;
        onDismiss = function12;
        uiState = state;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3, Object obj4) {
        LazyItemScope scope = (LazyItemScope) obj;
        int index = ((Number) obj2).intValue();
        Composer composer = (Composer) obj3;
        int changedFlags = ((Number) obj4).intValue();
        int i;
        // The 2 and 4 bits carry the scope's change state; when the caller left both clear, the
        // composer is asked and 4 (changed) or 2 (same) is filled in.
        if ((changedFlags & 6) == 0) {
            i = (composer.changed(scope) ? 4 : 2) | changedFlags;
        } else {
            i = changedFlags;
        }
        // The index gets the same treatment in the 16 and 32 bits.
        if ((changedFlags & 48) == 0) {
            i |= composer.changed(index) ? 32 : 16;
        }
        // Skipping is possible only when the masked bits equal 146, meaning the force bit 1 is
        // clear and the 2, 16 and 128 bits are set. For example, changedFlags 128 with scope and
        // index unchanged gives 128 | 2 | 16 = 146.
        if (composer.shouldExecute((i & 147) != 146, i & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, i, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            ClipboardRecentEvent clipboardRecentEvent = (ClipboardRecentEvent) events.get(index);

            // This group spans the whole row and is closed just before tracing ends, so the start
            // and end calls must stay paired.
            composer.startReplaceGroup(315712487);
            ClipboardSessionIdentity accountOwner = ((ClipboardUiState) uiState.getValue()).getAccountOwner();

            OwnedClipboardItem item;
            // Without an account owner the item is null, and all four actions are still built
            // around that null.
            if (accountOwner != null) {
                item = new OwnedClipboardItem(accountOwner, clipboardRecentEvent);
            } else {
                item = null;
            }
            Iterable recentApplies = ((ClipboardUiState) uiState.getValue()).getRecentApplies();
            ArrayList arrayList = new ArrayList();
            for (Object apply : recentApplies) {
                // Applies are matched to this event by id, in the order uiState lists them.
                if (((ClipboardRecentApply) apply).getEventId() == clipboardRecentEvent.getId()) {
                    arrayList.add(apply);
                }
            }
            // Keep only the first apply per receiving device
            HashSet hashSet = new HashSet();
            ArrayList arrayList3 = new ArrayList();
            for (Object apply : arrayList) {
                // HashSet.add returns false for a device already seen, so the earliest apply wins:
                // applies for devices A, B, A keep the first two.
                if (hashSet.add(((ClipboardRecentApply) apply).getReceiverDeviceId())) {
                    arrayList3.add(apply);
                }
            }
            List knownDevices = ((ClipboardUiState) uiState.getValue()).getKnownDevices();

            // Each remember block rebuilds its action only when one of its keys changed or the
            // slot is still empty, so ClipboardHistoryItem gets stable instances across
            // recompositions. The changed and rememberedValue calls consume composer slots in
            // order, so their number and order must not vary between compositions.
            composer.startReplaceGroup(-1790914043);
            boolean changedInstance4 = composer.changedInstance(item);
            boolean changedInstance2 = composer.changedInstance(viewModel);
            boolean changed = composer.changed(selectedState);

            Object rememberedValue = composer.rememberedValue();
            if ((changedInstance4 | changedInstance2 | changed) || rememberedValue == Composer.Companion.getEmpty()) {
                rememberedValue = new ActionCallback(1, item, selectedState);
                composer.updateRememberedValue(rememberedValue);
            }
            Function0 onClick = (Function0)rememberedValue;
            composer.endReplaceGroup();

            composer.startReplaceGroup(-1790907901);
            boolean changedInstance = composer.changedInstance(item);
            boolean changed2 = composer.changed(onApply);

            Object rememberedValue2 = composer.rememberedValue();
            if ((changedInstance | changed2) || rememberedValue2 == Composer.Companion.getEmpty()) {
                rememberedValue2 = new ClipboardItemClickAction(0, item, onApply);
                composer.updateRememberedValue(rememberedValue2);
            }
            Function0 function02 = (Function0)rememberedValue2;
            composer.endReplaceGroup();

            composer.startReplaceGroup(-1790905789);
            boolean changedInstance3 = composer.changedInstance(item);
            boolean changed3 = composer.changed(onDismiss);

            Object rememberedValue3 = composer.rememberedValue();
            if ((changedInstance3 | changed3) || rememberedValue3 == Composer.Companion.getEmpty()) {
                rememberedValue3 = new ClipboardItemClickAction(1, item, onDismiss);
                composer.updateRememberedValue(rememberedValue3);
            }
            Function0 function03 = (Function0)rememberedValue3;
            composer.endReplaceGroup();

            composer.startReplaceGroup(-1790903576);
            // The flags are recomputed here because this block is keyed on item and viewModel
            // only, without selectedState.
            changedInstance4 = composer.changedInstance(item);
            changedInstance2 = composer.changedInstance(viewModel);

            Object rememberedValue5 = composer.rememberedValue();
            if ((changedInstance4 | changedInstance2) || rememberedValue5 == Composer.Companion.getEmpty()) {
                rememberedValue5 = new ActionCallback(2, item, viewModel);
                composer.updateRememberedValue(rememberedValue5);
            }
            Function0 function04 = (Function0)rememberedValue5;
            composer.endReplaceGroup();

            // The deduplicated applies, not the full match list, reach the item, and the trailing
            // 0 passes no change information.
            ClipboardScreenKt.ClipboardHistoryItem(clipboardRecentEvent, arrayList3, isSelectable, knownDevices, onClick, function02, function03, function04, composer, 0);
            // The divider takes its color from the FoldpairPalette.LocalColors composition local.
            ComposeJvmNames.HorizontalDivider_9IZ8Weo(null, 0.0f, ComposeJvmNames.getDivider((FoldpairColors) composer.consume(FoldpairPalette.LocalColors)), composer, 0, 3);

            composer.endReplaceGroup();

            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            // Nothing changed and the composer may skip, so the row's previous output is kept.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
