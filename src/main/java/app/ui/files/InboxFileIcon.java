/*
 * Composable content for the icon of an inbox file row. A downloaded file shows the FileOpen icon
 * with the files_open_name description; otherwise it shows the Download icon with the
 * files_keep_offline description. Both descriptions are formatted with the stored name, so the
 * text handed to the icon names the file.
 */
package app.ui.files;

import app.ui.components.ComposeJvmNames;
import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.DownloadKt;
import androidx.compose.material.icons.filled.FileOpenKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.graphics.vector.ImageVector;
import androidx.compose.ui.res.StringResources_androidKt;

import com.foldpair.app.R;
import com.pritabex.app.data.db.CachedFile;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class InboxFileIcon implements Function2 {
    public final CachedFile file;
    public final String name;

    public InboxFileIcon(CachedFile file, String str) {
        this.file = file;
        this.name = str;
    }

    @Override // kotlin.jvm.functions.Function2
    public Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int changed = ((Number) obj2).intValue();
        // When Compose reports unchanged inputs (low bits equal 2) and the composer is skipping,
        // the group is skipped and the earlier icon is kept.
        if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1678290416, changed, -1, "com.pritabex.app.ui.files.InboxFileItem.<anonymous>.<anonymous>.<anonymous> (FilesScreen.kt:2657)");
            }
            CachedFile cachedFile = this.file;
            ImageVector fileOpen = cachedFile.isDownloaded() ? FileOpenKt.getFileOpen(Icons.INSTANCE.getDefault()) : DownloadKt.getDownload(Icons.INSTANCE.getDefault());
            boolean isDownloaded = cachedFile.isDownloaded();
            String str = this.name;
            String text;
            // Each branch opens a replace group with its own key. The string lookup in one branch
            // therefore does not take over the remembered slots of the other when isDownloaded
            // flips between compositions.
            if (isDownloaded) {
                composer.startReplaceGroup(1027620655);
                text = StringResources_androidKt.stringResource(R.string.files_open_name, new Object[]{str}, composer, 0);
            } else {
                composer.startReplaceGroup(1027622322);
                text = StringResources_androidKt.stringResource(R.string.files_keep_offline, new Object[]{str}, composer, 0);
            }

            composer.endReplaceGroup();
            ComposeJvmNames.Icon_ww6aTOc(fileOpen, text, null, 0L, composer, 0, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
