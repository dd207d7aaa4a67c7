/*
 * Re-runs FileItemComponents.InboxFileItem with a fixed set of arguments each time it is invoked
 * with a Composer and an Integer. The file, its five callbacks and flags are stored once at
 * construction. Each invoke passes them through unchanged, together with change flags recomputed
 * from changedBits and the stored defaultBits.
 */
package app.ui.files;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.pritabex.app.data.db.CachedFile;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class CachedFileItemUpdater implements Function2 {
    public final CachedFile file;
    public final Function0 onOpen;
    public final Function0 onShare;
    public final Function0 onDelete;
    public final Function0 onRename;
    public final Function0 onMove;
    public final int flags;
    public final int changedBits;
    public final int defaultBits;

    public CachedFileItemUpdater(CachedFile file, Function0 onOpen, Function0 onShare, Function0 onDelete, Function0 onRename, Function0 onMove, int flags, int changedBits, int defaultBits) {
        this.file = file;
        this.onOpen = onOpen;
        this.onShare = onShare;
        this.onDelete = onDelete;
        this.onRename = onRename;
        this.onMove = onMove;
        this.flags = flags;
        this.changedBits = changedBits;
        this.defaultBits = defaultBits;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Integer) obj2).getClass();
        // Sets the lowest bit of changedBits before passing it through
        // RecomposeScopeImplKt.updateChangedFlags.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1);
        int i = this.defaultBits;
        FileItemComponents.InboxFileItem(this.file, this.onOpen, this.onShare, this.onDelete, this.onRename, this.onMove, this.flags, composer, updateChangedFlags, i);
        return Unit.INSTANCE;
    }
}
