/*
 * Shows a browse entry's name as a single line of text, cut off with an ellipsis when it is too
 * long. The entry is captured at construction.
 */
package app.ui.sharedfolder;

import app.ui.components.ComposeJvmNames;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.text.style.TextOverflow;

import com.pritabex.app.data.model.BrowseEntry;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class EntryNameText implements Function2<Composer, Integer, Unit> {
    public final BrowseEntry entry;

    public EntryNameText(final BrowseEntry entry) {
        this.entry = entry;
    }

    @Override
    public final Unit invoke(Composer composer, Integer num) {
        final Composer currentComposer = composer;
        final int changed = num.intValue();
        // A low-bit value of 2 together with a skipping composer means nothing has changed, so the
        // text is not laid out again.
        if ((changed & 3) == 2 && currentComposer.getSkipping()) {
            currentComposer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) ComposerKt.traceEventStart(1171621825, changed, -1, "com.pritabex.app.ui.sharedfolder.EntryRow.<anonymous> (SharedFolderBrowser.kt:1061)");
            // The ellipsis overflow, softWrap set to false and maxLines set to 1 keep long names
            // on one line. The other styling arguments pass null or zero.
            ComposeJvmNames.Text__4IGK_g(this.entry.getName(), null, 0L, 0L, null, null, null, 0L, null, null, 0L, ComposeJvmNames.getEllipsis_gIe3tQ8(), false, 1, 0, null, null, currentComposer, 0, 3120, 120830);
            if (ComposerKt.isTraceInProgress()) ComposerKt.traceEventEnd();
        }
        return Unit.INSTANCE;
    }
}
