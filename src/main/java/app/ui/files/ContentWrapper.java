/*
 * Restart lambda that re-runs FilesSendActions.filesSendAction with the value, callback, enabled
 * flag and change flags captured when it was created.
 */
package app.ui.files;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ContentWrapper implements Function2 {
    public final boolean value;
    public final Function0 onAction;
    public final boolean enabled;
    public final int flags;

    public ContentWrapper(boolean value, Function0 onAction, boolean enabled, int flags) {
        this.value = value;
        this.onAction = onAction;
        this.enabled = enabled;
        this.flags = flags;
    }

    @Override // kotlin.jvm.functions.Function2
    public Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        boolean z = this.value;
        Function0 function0 = this.onAction;
        boolean z2 = this.enabled;
        int i = this.flags;
        // The stored flags get their low bit set and pass through updateChangedFlags before the
        // call. The second invoke argument is ignored.
        FilesSendActions.filesSendAction(z, function0, z2, composer, RecomposeScopeImplKt.updateChangedFlags(i | 1));
        return Unit.INSTANCE;
    }
}
