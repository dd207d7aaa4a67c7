/*
 * Composable leading icon for a saved clip. A protected clip shows a lock, labelled as protected
 * and tinted with the theme's primary colour. Any other clip shows a bookmark, labelled as saved
 * and tinted onSurfaceVariant. isProtected is read separately for the image, the label and the
 * tint, so all three must be answered by the same clip.
 */
package app.ui.savedclips;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.BookmarkKt;
import androidx.compose.material.icons.filled.LockKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.graphics.vector.ImageVector;
import androidx.compose.ui.res.StringResources_androidKt;

import com.foldpair.app.R;
import app.ui.components.ComposeJvmNames;
import com.pritabex.app.data.db.SavedClip;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class SavedClipIconLambda implements Function2 {
    /**
     * Clip captured at construction; its isProtected flag drives every choice made in invoke.
     */
    public final SavedClip clip;

    public SavedClipIconLambda(SavedClip savedClip) {
        this.clip = savedClip;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        SavedClip savedClip = this.clip;
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1368297073, intValue, -1, "com.pritabex.app.ui.savedclips.SavedClipItem.<anonymous> (SavedClipsTab.kt:523)");
            }
            ImageVector lock = savedClip.isProtected() ? LockKt.getLock(Icons.Filled.INSTANCE) : BookmarkKt.getBookmark(Icons.Filled.INSTANCE);
            boolean isProtected = savedClip.isProtected();
            // The defaults describe a protected clip, and the if below overwrites both values
            // otherwise. For example, an unprotected clip gets key 1246648570 and
            // saved_saved_clip.
            int i = 1246646942;
            int i2 = R.string.saved_protected_clip;
            if (!isProtected) {
                i = 1246648570;
                i2 = R.string.saved_saved_clip;
            }
            composer.startReplaceGroup(i);
            String contentDescription = StringResources_androidKt.stringResource(i2, composer, 0);
            composer.endReplaceGroup();
            long tint;
            // Reading the colour scheme is itself a composable call, so each tint branch sits in
            // its own group, keyed 1246652184 or 1246653953.
            if (savedClip.isProtected()) {
                composer.startReplaceGroup(1246652184);
                tint = ComposeJvmNames.getPrimary_0d7_KjU(MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable));
                composer.endReplaceGroup();
            } else {
                composer.startReplaceGroup(1246653953);
                tint = ComposeJvmNames.getOnSurfaceVariant_0d7_KjU(MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable));
                composer.endReplaceGroup();
            }
            // Default mask 4 lets only the third argument fall back to its default, so the tint
            // chosen above is applied. The other icons here pass 12 with a 0L tint.
            ComposeJvmNames.Icon_ww6aTOc(lock, contentDescription, null, tint, composer, 0, 4);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
