/*
 * Builds the one-line label for a single clipboard history event, as a composable body called with
 * a Composer and change flags. The label is chosen in this order: an encrypted placeholder string,
 * then an image size in KB for PNG content, then the event's own text or its content type. The
 * encrypted flag also picks the on-surface-variant or the on-surface colour, and the label and
 * colour go into one Text call with normal weight and ellipsis overflow.
 */
package app.ui.clipboard;

import androidx.compose.material3.MaterialTheme;
import app.ui.components.ComposeJvmNames;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.res.StringResources_androidKt;
import androidx.compose.ui.text.font.FontWeight;

import com.foldpair.app.R;
import com.pritabex.app.data.model.ClipboardRecentEvent;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

/* compiled from: ClipboardScreen.kt */
public final class ClipboardHistoryItemContent implements Function2 {
    /**
     * The event is read again on every invocation, so the label shows whatever this event reports
     * at recomposition time.
     */
    public final ClipboardRecentEvent event;

    public ClipboardHistoryItemContent(ClipboardRecentEvent event) {
        this.event = event;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        int intValue = ((Number) changedArg).intValue();
        // When the low two bits of the change flags equal 2 and the composer allows skipping, the
        // body does not run again and the earlier output stays.
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1749740634, intValue, -1, "com.pritabex.app.ui.clipboard.ClipboardHistoryItem.<anonymous> (ClipboardScreen.kt:3312)");
            }
            String typePrefix;
            if (this.event.getEncrypted()) {
                // Each branch opens its own replace group with its own key, so the composer can
                // tell which branch made the slots; without these groups, remembered state would
                // fall out of line when the branch changes.
                composer.startReplaceGroup(1477309087);
                typePrefix = StringResources_androidKt.stringResource(R.string.clipboard_encrypted_placeholder_item, composer, 0);
                composer.endReplaceGroup();
            } else if (StringsKt.equals(this.event.getContentType(), "image/png", true)) {
                composer.startReplaceGroup(1477315086);
                // Integer division drops the remainder: a length of 5000 gives 4, and any length
                // under 1024 gives 0.
                typePrefix = StringResources_androidKt.stringResource(R.string.clipboard_image_kb, new Object[]{Integer.valueOf(this.event.getPayloadBase64Length() / 1024)}, composer, 0);
                composer.endReplaceGroup();
            } else {
                // This branch makes no composable calls, but it still opens and closes an empty
                // group so that all three branches have the same group structure.
                composer.startReplaceGroup(-1447769265);
                composer.endReplaceGroup();
                typePrefix = this.event.getText();
                if (typePrefix == null) {
                    // Fall back to the content type in parentheses when there is no text
                    String contentType = this.event.getContentType();
                    typePrefix = "(" + (contentType == null ? "unknown" : contentType) + ")";
                }
            }
            int ellipsis = ComposeJvmNames.getEllipsis_gIe3tQ8();
            FontWeight normal = FontWeight.Companion.getNormal();
            long textColor;
            if (this.event.getEncrypted()) {
                composer.startReplaceGroup(1477326930);
                textColor = ComposeJvmNames.getOnSurfaceVariant_0d7_KjU(MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable));
                composer.endReplaceGroup();
            } else {
                composer.startReplaceGroup(1477329227);
                textColor = ComposeJvmNames.getOnSurface_0d7_KjU(MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable));
                composer.endReplaceGroup();
            }
            ComposeJvmNames.Text__4IGK_g(typePrefix, null, textColor, 0L, null, normal, null, 0L, null, null, 0L, ellipsis, false, 2, 0, null, null, composer, 196608, 3120, 120794);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
