/*
 * Draws the default Info icon inside a composition, with a content description read from the
 * files_details_for string resource and formatted with detailsName. Nothing is remembered, so each
 * composition reads the resource again.
 */
package app.ui.files;

import app.ui.components.ComposeJvmNames;
import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.InfoKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.res.StringResources_androidKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Info icon for the details button in OutboxTransferRow.
 */
public final class OutboxDetailsIcon implements Function2 {
    public final String detailsName;

    public OutboxDetailsIcon(String detailsName) {
        this.detailsName = detailsName;
    }

    @Override
    public final Object invoke(Object a, Object b) {
        Composer composer = (Composer) a;
        Number n = (Number) b;
        int $changed = n.intValue();
        // This is the usual skip test turned around: the icon is drawn unless the low two bits of
        // $changed are 2 and the composer is skipping, in which case the else branch skips the
        // group.
        if ((($changed & 3) != 2 || !composer.getSkipping())) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(261426995, $changed, -1,
                        "com.pritabex.app.ui.files.OutboxTransferRow.<anonymous>.<anonymous>.<anonymous> (FilesScreen.kt:2788)");
            }
            // detailsName is the only format argument of the string resource. For a name such as
            // report.pdf, the description is that resource's text with report.pdf substituted.
            ComposeJvmNames.Icon_ww6aTOc(InfoKt.getInfo(Icons.INSTANCE.getDefault()),
                    StringResources_androidKt.stringResource(
                            com.foldpair.app.R.string.files_details_for,
                            new Object[]{detailsName},
                            composer, 0),
                    null,
                    0,
                    composer,
                    0,
                    12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
