/*
 * Draws the overflow menu icon, a vertical three-dot glyph labelled with the remote_more string,
 * as a stateless Compose content block. It is shared through INSTANCE and wrapped by
 * SharedFolderComposables.moreIconLambda.
 */
package app.ui.sharedfolder;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.MoreVertKt;
import app.ui.components.ComposeJvmNames;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.res.StringResources_androidKt;

import com.foldpair.app.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class MoreIconContent implements Function2<Composer, Integer, Unit> {
    public static final MoreIconContent INSTANCE = new MoreIconContent();

    @Override
    public final Unit invoke(Composer composer, Integer num) {
        final Composer currentComposer = composer;
        final int changed = num.intValue();
        // The low two bits equal to 2 mean no inputs changed, so if the composer is also skipping,
        // the whole group is skipped.
        if ((changed & 3) == 2 && currentComposer.getSkipping()) {
            currentComposer.skipToGroupEnd();
        } else {
            // The trace key equals the key given to moreIconLambda.
            if (ComposerKt.isTraceInProgress()) ComposerKt.traceEventStart(-1617342806, changed, -1, "com.pritabex.app.ui.sharedfolder.ComposableSingletons$SharedFolderBrowserKt.lambda-3.<anonymous> (SharedFolderBrowser.kt:1084)");
            ComposeJvmNames.Icon_ww6aTOc(MoreVertKt.getMoreVert(Icons.INSTANCE.getDefault()), StringResources_androidKt.stringResource(R.string.remote_more, currentComposer, 0), null, 0L, currentComposer, 0, 12);
            if (ComposerKt.isTraceInProgress()) ComposerKt.traceEventEnd();
        }
        return Unit.INSTANCE;
    }
}
