/*
 * Composable icon for the clip editor's content-visibility toggle, driven by a shared Boolean
 * MutableState. While the state is true, it shows the crossed-out eye labelled hide-content; while
 * false, it shows the open eye labelled show-content. Reading the state during composition
 * subscribes this scope, so flipping it elsewhere recomposes the icon.
 */
package app.ui.savedclips;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.VisibilityKt;
import androidx.compose.material.icons.filled.VisibilityOffKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.graphics.vector.ImageVector;
import androidx.compose.ui.res.StringResources_androidKt;

import com.foldpair.app.R;
import app.ui.components.ComposeJvmNames;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class VisibilityToggleIcon implements Function2 {
    /**
     * State owned by the caller and only read here; each read casts it, so it must hold a Boolean.
     */
    public final MutableState hidden;

    public VisibilityToggleIcon(MutableState mutableState) {
        this.hidden = mutableState;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        MutableState mutableState = this.hidden;
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(997417898, intValue, -1, "com.pritabex.app.ui.savedclips.ClipEditorDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SavedClipsTab.kt:641)");
            }
            // The value is read twice, for the image and the label. Both reads occur in the same
            // composition pass, so they agree.
            ImageVector visibilityOff = ((Boolean) mutableState.getValue()).booleanValue() ? VisibilityOffKt.getVisibilityOff(Icons.Filled.INSTANCE) : VisibilityKt.getVisibility(Icons.Filled.INSTANCE);
            boolean isHidden = ((Boolean) mutableState.getValue()).booleanValue();
            // The defaults describe the true case; false switches to key 1240140323 and
            // saved_show_content.
            int i = 1240138755;
            int i2 = R.string.saved_hide_content;
            if (!isHidden) {
                i = 1240140323;
                i2 = R.string.saved_show_content;
            }
            composer.startReplaceGroup(i);
            String contentDescription = StringResources_androidKt.stringResource(i2, composer, 0);
            composer.endReplaceGroup();
            // Default mask 12 leaves the modifier and tint at their defaults, so the icon takes
            // the surrounding content colour.
            ComposeJvmNames.Icon_ww6aTOc(visibilityOff, contentDescription, null, 0L, composer, 0, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
