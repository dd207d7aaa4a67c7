/*
 * Draws the leading icon of one browse entry row. Directories get a folder glyph in the theme's
 * primary color; other entries get an icon chosen from the file name, in the onSurfaceVariant
 * color. The entry is captured at construction, and each composition reads isDirectory to pick
 * both the icon and the color.
 */
package app.ui.sharedfolder;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.FolderKt;
import app.ui.components.ComposeJvmNames;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.graphics.vector.ImageVector;

import com.pritabex.app.data.model.BrowseEntry;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import app.ui.remotefiles.RemoteFilesComposablesKt;

public final class EntryIcon implements Function2<Composer, Integer, Unit> {
    public final BrowseEntry entry;

    public EntryIcon(final BrowseEntry entry) {
        this.entry = entry;
    }

    @Override
    public final Unit invoke(Composer composer, Integer num) {
        final Composer currentComposer = composer;
        final int changed = num.intValue();
        if ((changed & 3) == 2 && currentComposer.getSkipping()) {
            currentComposer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) ComposerKt.traceEventStart(1351742405, changed, -1, "com.pritabex.app.ui.sharedfolder.EntryRow.<anonymous> (SharedFolderBrowser.kt:1072)");
            // For example, an entry named report.pdf that is not a directory gets whatever
            // getFileIcon returns for that name.
            final ImageVector vector = this.entry.isDirectory() ? FolderKt.getFolder(Icons.INSTANCE.getDefault()) : RemoteFilesComposablesKt.getFileIcon(this.entry.getName());
            final long value;
            if (this.entry.isDirectory()) {
                // Each branch opens a replace group with its own key, so the color reads for
                // directories and files keep separate slots. The endReplaceGroup below closes
                // whichever group was opened, and the two calls must stay paired.
                currentComposer.startReplaceGroup(-295389585);
                value = ComposeJvmNames.getPrimary_0d7_KjU(MaterialTheme.INSTANCE.getColorScheme(currentComposer, MaterialTheme.$stable));
            } else {
                currentComposer.startReplaceGroup(-295388328);
                value = ComposeJvmNames.getOnSurfaceVariant_0d7_KjU(MaterialTheme.INSTANCE.getColorScheme(currentComposer, MaterialTheme.$stable));
            }
            currentComposer.endReplaceGroup();
            // No content description is passed, so the icon carries no label of its own.
            ComposeJvmNames.Icon_ww6aTOc(vector, null, null, value, currentComposer, 48, 4);
            if (ComposerKt.isTraceInProgress()) ComposerKt.traceEventEnd();
        }
        return Unit.INSTANCE;
    }
}
