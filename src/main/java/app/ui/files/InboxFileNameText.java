/*
 * Composable content that shows an inbox file's name. It uses originalFileName if present, else
 * relativePath, else the localized files_unknown string. New files are drawn in bold and others in
 * normal weight. The ellipsis overflow value from ComposeJvmNames is passed along for long names.
 */
package app.ui.files;

import app.ui.components.ComposeJvmNames;
import androidx.compose.ui.Modifier;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.res.StringResources_androidKt;
import androidx.compose.ui.text.font.FontWeight;

import com.foldpair.app.R;
import com.pritabex.app.data.db.CachedFile;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class InboxFileNameText implements Function2 {
    public final CachedFile file;

    public InboxFileNameText(CachedFile file) {
        this.file = file;
    }

    @Override // kotlin.jvm.functions.Function2
    public Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int changed = ((Number) obj2).intValue();
        if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-569824746, changed, -1, "com.pritabex.app.ui.files.InboxFileItem.<anonymous> (FilesScreen.kt:2618)");
            }
            CachedFile cachedFile = this.file;
            String originalFileName = cachedFile.getOriginalFileName();
            String relativePath = originalFileName;
            if (originalFileName == null) {
                relativePath = cachedFile.getRelativePath();
            }
            // The group wraps the conditional stringResource call, so the composer sees a stable
            // structure whether or not the fallback is needed. For a file whose two names are both
            // null, the text becomes the unknown string.
            composer.startReplaceGroup(-1591966473);
            if (relativePath == null) {
                relativePath = StringResources_androidKt.stringResource(R.string.files_unknown, composer, 0);
            }
            composer.endReplaceGroup();
            // Weight is worked out from isNew on each composition, so the bold style follows
            // whatever the cached file reports at that moment.
            ComposeJvmNames.Text__4IGK_g(relativePath, null, 0L, 0L, null, cachedFile.isNew() ? FontWeight.Companion.getBold() : FontWeight.Companion.getNormal(), null, 0L, null, null, 0L, ComposeJvmNames.getEllipsis_gIe3tQ8(), false, 1, 0, null, null, composer, 0, 3120, 120798);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
