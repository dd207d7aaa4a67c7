/*
 * Composable body text for a saved clip row. An unprotected clip shows its plain body, or an empty
 * string when that body is null. A protected clip shows the supplied mask text, or eight bullet
 * characters when mask is null, so its plain body is never displayed. The text is drawn with
 * ellipsis overflow in the theme's bodyMedium style.
 */
package app.ui.savedclips;

import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.pritabex.app.data.db.SavedClip;
import app.ui.components.ComposeJvmNames;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class SavedClipTextLambda implements Function2 {
    public final SavedClip clip;
    /**
     * Consulted only for protected clips; a non-null value replaces the bullet placeholder.
     */
    public final String mask;

    public SavedClipTextLambda(SavedClip savedClip, String str) {
        this.clip = savedClip;
        this.mask = str;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        String plainBody;
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        SavedClip savedClip = this.clip;
        String str = this.mask;
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1947063218, intValue, -1, "com.pritabex.app.ui.savedclips.SavedClipItem.<anonymous> (SavedClipsTab.kt:510)");
            }
            if (!savedClip.isProtected()) {
                plainBody = savedClip.getPlainBody();
                // A null body on an unprotected clip renders as empty text rather than failing
                // inside Text.
                if (plainBody == null) {
                    plainBody = "";
                }
            } else if (str == null) {
                plainBody = "••••••••";
            } else {
                plainBody = str;
            }
            ComposeJvmNames.Text__4IGK_g(plainBody, null, 0L, 0L, null, null, null, 0L, null, null, 0L, ComposeJvmNames.getEllipsis_gIe3tQ8(), false, 2, 0, null, MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.$stable).getBodyMedium(), composer, 0, 3120, 55294);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
