/*
 * Draws the upload action's icon, the default add glyph labelled with the sf_upload_action string,
 * as a stateless Compose content block. It is shared through INSTANCE and wrapped by
 * SharedFolderComposables.addIconLambda.
 */
package app.ui.sharedfolder;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.AddKt;
import app.ui.components.ComposeJvmNames;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.res.StringResources_androidKt;

import com.foldpair.app.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class AddIconContent implements Function2<Composer, Integer, Unit> {
    public static final AddIconContent INSTANCE = new AddIconContent();

    @Override
    public final Unit invoke(Composer composer, Integer num) {
        final Composer currentComposer = composer;
        final int changed = num.intValue();
        // The low two bits equal to 2 mean the caller reports no changed inputs, so if the
        // composer is also skipping, the group is skipped and the earlier icon stays.
        if ((changed & 3) == 2 && currentComposer.getSkipping()) {
            currentComposer.skipToGroupEnd();
        } else {
            // The trace key equals the key given to addIconLambda.
            if (ComposerKt.isTraceInProgress()) ComposerKt.traceEventStart(-2107738228, changed, -1, "com.pritabex.app.ui.sharedfolder.ComposableSingletons$SharedFolderBrowserKt.lambda-2.<anonymous> (SharedFolderBrowser.kt:910)");
            ComposeJvmNames.Icon_ww6aTOc(AddKt.getAdd(Icons.INSTANCE.getDefault()), StringResources_androidKt.stringResource(R.string.sf_upload_action, currentComposer, 0), null, 0L, currentComposer, 0, 12);
            if (ComposerKt.isTraceInProgress()) ComposerKt.traceEventEnd();
        }
        return Unit.INSTANCE;
    }
}
