/*
 * Composable content lambda that draws the filled copy icon for a saved clip row. Its only input,
 * canCopy, picks the accessibility text: the copy label when copying is allowed, or the
 * reveal-before-copy label when it is not.
 */
package app.ui.savedclips;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.ContentCopyKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.graphics.vector.ImageVector;
import androidx.compose.ui.res.StringResources_androidKt;

import com.foldpair.app.R;
import app.ui.components.ComposeJvmNames;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Copy icon whose accessibility label depends on canCopy.
 */
public final class CopyActionIconLambda implements Function2 {
    public final boolean canCopy;

    public CopyActionIconLambda(boolean z) {
        this.canCopy = z;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // When the low two bits of the changed mask equal 2, no parameter changed. If the composer
        // also allows skipping, the whole body is skipped and the previously emitted icon stays.
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(202059473, intValue, -1, "com.pritabex.app.ui.savedclips.SavedClipItem.<anonymous>.<anonymous>.<anonymous> (SavedClipsTab.kt:534)");
            }
            Icons.INSTANCE.getClass();
            ImageVector contentCopy = ContentCopyKt.getContentCopy(Icons.Filled.INSTANCE);
            boolean z = this.canCopy;
            // Each branch gets its own replace-group key, so flipping canCopy swaps the remembered
            // string slot instead of reusing the other branch's slot.
            composer.startReplaceGroup(z ? 1444786866 : 1444788192);
            String contentDescription = StringResources_androidKt.stringResource(z ? R.string.saved_copy : R.string.saved_reveal_before_copy, composer, 0);
            composer.endReplaceGroup();
            // The icon is not tinted by this caller; only the label varies with canCopy.
            ComposeJvmNames.Icon_ww6aTOc(contentCopy, contentDescription, null, 0L, composer, 0, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
