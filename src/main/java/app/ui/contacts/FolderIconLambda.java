/*
 * Supplies a stateless composable that draws the default Folder icon in the shared icon badge;
 * ContactsScreenComposables wraps its single instance as folderIconLambda35.
 */
package app.ui.contacts;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.FolderKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import app.ui.components.PritaBexComponents;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class FolderIconLambda
        implements Function2 {
    /**
     * The shared instance; the block captures nothing, so one object is enough for every
     * composition.
     */
    public static final FolderIconLambda INSTANCE = new FolderIconLambda();

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int changed = ((Number) obj2).intValue();
        // With no inputs to track, the badge is skipped whenever the caller reports no change and
        // the composer allows skipping.
        if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(401123599, changed, -1, "com.pritabex.app.ui.contacts.ComposableSingletons$ContactsScreenKt.lambda-35.<anonymous> (ContactsScreen.kt:1205)");
            }
            // Passes 0 as the changed flags, and every other argument is fixed, so each call draws
            // the same badge.
            PritaBexComponents.PritaBexIconBadge(FolderKt.getFolder(Icons.INSTANCE.getDefault()), null, false, composer, 0, 6);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
