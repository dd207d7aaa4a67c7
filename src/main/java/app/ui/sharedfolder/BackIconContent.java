/*
 * Draws the close button's icon, an auto-mirrored back arrow labelled with the sf_close string, as
 * a stateless Compose content block. It is shared through INSTANCE and wrapped by
 * SharedFolderComposables.backIconLambda.
 */
package app.ui.sharedfolder;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.automirrored.filled.ArrowBackKt;
import app.ui.components.ComposeJvmNames;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.res.StringResources_androidKt;

import com.foldpair.app.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class BackIconContent implements Function2<Composer, Integer, Unit> {
    public static final BackIconContent INSTANCE = new BackIconContent();

    @Override
    public final Unit invoke(Composer composer, Integer num) {
        final Composer currentComposer = composer;
        final int changed = num.intValue();
        // When the low two bits of the flags are 2 and the composer is skipping, nothing has
        // changed, so the group is skipped instead of drawn again.
        if ((changed & 3) == 2 && currentComposer.getSkipping()) {
            currentComposer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) ComposerKt.traceEventStart(-1350634468, changed, -1, "com.pritabex.app.ui.sharedfolder.ComposableSingletons$SharedFolderBrowserKt.lambda-1.<anonymous> (SharedFolderBrowser.kt:894)");
            // The auto-mirrored arrow flips in right-to-left layouts, so it points backward in
            // either direction.
            ComposeJvmNames.Icon_ww6aTOc(ArrowBackKt.getArrowBack(Icons.AutoMirrored.Filled.INSTANCE), StringResources_androidKt.stringResource(R.string.sf_close, currentComposer, 0), null, 0L, currentComposer, 0, 12);
            if (ComposerKt.isTraceInProgress()) ComposerKt.traceEventEnd();
        }
        return Unit.INSTANCE;
    }
}
