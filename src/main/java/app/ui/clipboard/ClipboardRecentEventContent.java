/*
 * Captures one ClipboardHistoryItem call so the item can be redrawn when its recompose scope
 * restarts. The captured arguments are the event, its clips, the selection flag, tags and four
 * callbacks. invoke casts its first argument to Composer and ignores the second.
 */
package app.ui.clipboard;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.pritabex.app.data.model.ClipboardRecentEvent;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/* Recompose callback that redraws ClipboardHistoryItem with its captured arguments. */
public final class ClipboardRecentEventContent implements Function2 {
    public final int changedFlags;
    public final ArrayList clips;
    public final Function0 onCopy;
    public final Function0 onDelete;
    public final Function0 onSave;
    public final Function0 onTap;
    public final boolean selected;
    public final List tags;
    public final ClipboardRecentEvent event;

    /**
     * The four Function0 arguments go, in order, to onCopy, onDelete, onSave and onTap. Swapping
     * them at a call site rewires the item's actions without any type error.
     */
    public ClipboardRecentEventContent(ClipboardRecentEvent clipboardRecentEvent, ArrayList arrayList, boolean z, List list, Function0 function0, Function0 function02, Function0 function03, Function0 function04, int i) {
        this.event = clipboardRecentEvent;
        this.clips = arrayList;
        this.selected = z;
        this.tags = list;
        this.onCopy = function0;
        this.onDelete = function02;
        this.onSave = function03;
        this.onTap = function04;
        this.changedFlags = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // ORing in 1 marks the replay as forced so it redraws rather than skipping; stored flags 0
        // become 1.
        ClipboardScreenKt.ClipboardHistoryItem(this.event, this.clips, this.selected, this.tags, this.onCopy, this.onDelete, this.onSave, this.onTap, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
        return Unit.INSTANCE;
    }
}
