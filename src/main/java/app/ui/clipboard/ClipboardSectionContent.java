/*
 * Replays a composable call with captured arguments. Kind 0 renders RecentClipboardTab from a view
 * model, list state and selection callback; kind 1 renders ReasonListBox from a dialog reference,
 * message rows and a dismiss callback. Each constructor fixes its own kind, so the casts in invoke
 * match the stored types.
 */
package app.ui.clipboard;

import androidx.compose.foundation.lazy.LazyListState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import dialogs.ClipboardSectionKt;

import java.util.List;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ClipboardSectionContent implements Function2 {
    public final int kind;
    public final Object source;
    public final boolean isEnabled;
    public final Object state;
    /**
     * Typed as the common Function supertype because kind 0 keeps a Function1 and kind 1 keeps a
     * Function0.
     */
    public final Function callback;
    /**
     * The caller's change mask; bit 0 is added on replay to force the call.
     */
    public final int flags;

    public ClipboardSectionContent(ClipboardViewModel clipboardViewModel, boolean z, LazyListState lazyListState, Function1 function1, int i) {
        kind = 0;
        source = clipboardViewModel;
        isEnabled = z;
        state = lazyListState;
        callback = function1;
        flags = i;
    }

    /**
     * messageRows goes into state and the dismiss callback into callback, mirroring the list state
     * and selection callback of kind 0.
     */
    public ClipboardSectionContent(String dialogRef, List messageRows, Function0 onDismiss, boolean z, int i) {
        kind = 1;
        source = dialogRef;
        state = messageRows;
        callback = onDismiss;
        isEnabled = z;
        flags = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // obj is the Composer and obj2 is ignored; both branches return Unit.
        switch (kind) {
            case 0: {
                ClipboardViewModel viewModel = (ClipboardViewModel) source;
                LazyListState listState = (LazyListState) state;
                Function1 onSelect = (Function1) callback;
                Composer composer = (Composer) obj;
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(flags | 1);
                ClipboardScreenKt.RecentClipboardTab(viewModel, isEnabled, listState, onSelect, composer, updateChangedFlags);
                return Unit.INSTANCE;
            }
            // Only kind 1 reaches this branch, since the constructors set no other kind.
            default: {
                String dialogRef = (String) source;
                List messageRows = (List) state;
                Function0 onDismiss = (Function0) callback;
                Composer composer = (Composer) obj;
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(flags | 1);
                ClipboardSectionKt.ReasonListBox(dialogRef, messageRows, onDismiss, isEnabled, composer, updateChangedFlags);
                return Unit.INSTANCE;
            }
        }
    }
}
