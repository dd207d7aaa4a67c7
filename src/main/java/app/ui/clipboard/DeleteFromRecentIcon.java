/*
 * Draws the default delete icon labelled with the clipboard_delete_from_recent string, as one
 * shared stateless composable lambda. Each invoke draws it, or skips to the group end when nothing
 * changed and the composer allows it.
 */
package app.ui.clipboard;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.DeleteKt;
import app.ui.components.ComposeJvmNames;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.res.StringResources_androidKt;

import com.foldpair.app.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/* Delete icon labelled as the delete-from-recent action. */
public final class DeleteFromRecentIcon implements Function2 {
    public static final DeleteFromRecentIcon instance = new DeleteFromRecentIcon();

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // The body is skipped only when the low two flag bits equal 2 and the composer is
        // skipping. Flags 0 or 3 always draw.
        if ((intValue & 3) != 2 || !composer.getSkipping()) {
            // The same condition guards start and end, so traces stay balanced.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1302727384, intValue, -1, "com.examplevendor.app.ui.clipboard.ComposableSingletons$ClipboardScreenKt.lambda-29.<anonymous> (ClipboardScreen.kt:3418)");
            }
            // The content description is resolved through the composer from a string resource. The
            // tint slot gets 0L with flags 0, 12, as in the other labelled icons.
            ComposeJvmNames.Icon_ww6aTOc(DeleteKt.getDelete(Icons.INSTANCE.getDefault()), StringResources_androidKt.stringResource(R.string.clipboard_delete_from_recent, composer, 0), null, 0L, composer, 0, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
