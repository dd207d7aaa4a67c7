/*
 * Stateless composable that draws the filled vertical-more icon, labelled with the saved_more
 * string. It reads nothing but the composer and the changed mask, so one shared instance serves
 * every use, and SavedClipsComposables wraps it as composableLambda5.
 */
package app.ui.savedclips;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.MoreVertKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.graphics.vector.ImageVector;
import androidx.compose.ui.res.StringResources_androidKt;

import com.foldpair.app.R;
import app.ui.components.ComposeJvmNames;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Stateless overflow-menu icon; the single shared INSTANCE backs moreMenuIcon in SavedClipsTabKt.
 */
public final class MoreMenuIconLambda implements Function2 {
    /**
     * Since the class has no fields, this single instance is equivalent to any new one, and
     * reusing it keeps the wrapped lambda identical across recompositions.
     */
    public static final MoreMenuIconLambda INSTANCE = new MoreMenuIconLambda();

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // Same skip rule as the other icons: with mask bits equal to 2 and skipping allowed,
        // nothing is re-emitted.
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                // The key -769028969 matches moreMenuIcon in SavedClipsTabKt; keep the two equal.
                ComposerKt.traceEventStart(-769028969, intValue, -1, "com.pritabex.app.ui.savedclips.ComposableSingletons$SavedClipsTabKt.lambda-5.<anonymous> (SavedClipsTab.kt:541)");
            }
            Icons.INSTANCE.getClass();
            ImageVector moreVert = MoreVertKt.getMoreVert(Icons.Filled.INSTANCE);
            // No replace group surrounds this lookup because the label never varies, unlike the
            // copy and clip icons.
            String stringResource = StringResources_androidKt.stringResource(R.string.saved_more, composer, 0);
            ComposeJvmNames.Icon_ww6aTOc(moreVert, stringResource, null, 0L, composer, 0, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
