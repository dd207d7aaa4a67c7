/*
 * Holds the full argument set of the contact clipboard dialog and replays it into that dialog when
 * invoked with a Composer. The set includes entries, loading and busy flags, empty-state texts,
 * error text and five callbacks. The dialog takes two change-flag ints, so two are captured.
 */
package app.ui.clipboard;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ClipboardScreenPane implements Function2 {
    public final List entries;
    public final boolean loading;
    public final String myClipEmptyMessage;
    public final String clipEmptyLabel;
    public final boolean thisDevicePaired;
    public final String error;
    public final boolean busy;
    public final Function1 onDismiss;
    public final Function1 onCommentChange;
    public final Function0 onSaveComment;
    public final Function0 onDelete;
    public final Function0 onClearError;
    /**
     * Flags for the first group of parameters; only this word gets its low bit set before being
     * passed on.
     */
    public final int $changed;
    /**
     * Second flag word, normalized by updateChangedFlags without setting any bit.
     */
    public final int $changed1;

    public ClipboardScreenPane(List entries, boolean loading, String myClipEmptyMessage, String clipEmptyLabel, boolean thisDevicePaired, String error, boolean busy, Function1 onDismiss, Function1 onCommentChange, Function0 onSaveComment, Function0 onDelete, Function0 onClearError, int $changed, int $changed1) {
        this.entries = entries;
        this.loading = loading;
        this.myClipEmptyMessage = myClipEmptyMessage;
        this.clipEmptyLabel = clipEmptyLabel;
        this.thisDevicePaired = thisDevicePaired;
        this.error = error;
        this.busy = busy;
        this.onDismiss = onDismiss;
        this.onCommentChange = onCommentChange;
        this.onSaveComment = onSaveComment;
        this.onDelete = onDelete;
        this.onClearError = onClearError;
        this.$changed = $changed;
        this.$changed1 = $changed1;
    }

    public final Object invoke(Object obj, Object obj2) {
        // The int argument is read and discarded; only the captured flags reach the dialog.
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) obj;
        ((java.lang.Number) obj2).intValue();
        int i = androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags($changed | 1);
        int i2 = androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags($changed1);
        // Argument order must match the dialog's parameter order exactly, because several
        // neighbours share a type (two strings, three Function0 callbacks) and a swap would still
        // compile.
        ClipboardScreen.ContactClipboardDialog(entries, loading, myClipEmptyMessage, clipEmptyLabel, thisDevicePaired, error, busy, onDismiss, onCommentChange, onSaveComment, onDelete, onClearError, composer, i, i2);
        return Unit.INSTANCE;
    }
}
