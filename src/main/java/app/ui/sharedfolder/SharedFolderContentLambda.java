/*
 * Calls sharedFolderBrowserDialog again with the arguments captured at construction, so Compose
 * can repeat the dialog call with a fresh Composer. The stored changedFlags are adjusted before
 * each call, and the Integer argument Compose passes in is ignored.
 */
package app.ui.sharedfolder;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class SharedFolderContentLambda implements Function2<Composer, Integer, Unit> {
    public final String subtitle;
    public final boolean highlighted;
    public final BrowseViewModel viewModel;
    public final String title;
    public final boolean isSelected;
    public final Function0 onClick;
    public final Function0 onLongClick;
    public final boolean enabled;
    /**
     * Change flags from the original call, reused each time this block runs.
     */
    public final int changedFlags;

    public SharedFolderContentLambda(final String title, final String subtitle, final boolean isSelected, final Function0 onClick, final Function0 onLongClick, final boolean enabled, final boolean highlighted, final BrowseViewModel viewModel, final int changedFlags) {
        this.title = title;
        this.subtitle = subtitle;
        this.isSelected = isSelected;
        this.onClick = onClick;
        this.onLongClick = onLongClick;
        this.enabled = enabled;
        this.highlighted = highlighted;
        this.viewModel = viewModel;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Unit invoke(Composer composer, Integer num) {
        num.intValue();
        final Composer currentComposer = composer;
        // Setting the lowest bit marks the call as forced, so the dialog composes instead of
        // skipping; for example, stored flags of 6 become 7 before updateChangedFlags adjusts
        // them.
        int flags = this.changedFlags | 1;
        flags = RecomposeScopeImplKt.updateChangedFlags(flags);
        SharedFolderBrowserUi.sharedFolderBrowserDialog(this.title, this.subtitle, this.isSelected, this.onClick, this.onLongClick, this.enabled, this.highlighted, this.viewModel, currentComposer, flags);
        return Unit.INSTANCE;
    }
}
