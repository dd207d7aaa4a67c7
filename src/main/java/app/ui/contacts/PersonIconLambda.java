/*
 * Supplies a stateless composable that draws the default Person icon in the shared icon badge;
 * ContactsScreenComposables wraps its single instance as personIconLambda25.
 */
package app.ui.contacts;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.PersonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import app.ui.components.PritaBexComponents;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PersonIconLambda
        implements Function2 {
    /**
     * The shared instance; the block holds no state, so one object serves every composition.
     */
    public static final PersonIconLambda INSTANCE = new PersonIconLambda();

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int changed = ((Number) obj2).intValue();
        // There are no inputs, so drawing is skipped when the caller reports no change and the
        // composer allows skipping.
        if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                // This key matches the one ContactsScreenComposables uses for personIconLambda25,
                // which differs from the key of the other person-icon wrapper.
                ComposerKt.traceEventStart(591351950, changed, -1, "com.pritabex.app.ui.contacts.ComposableSingletons$ContactsScreenKt.lambda-25.<anonymous> (ContactsScreen.kt:977)");
            }
            // Draws the same badge as ContactsPersonIconLambda, but through a separate object.
            PritaBexComponents.PritaBexIconBadge(PersonKt.getPerson(Icons.INSTANCE.getDefault()), null, false, composer, 0, 6);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
