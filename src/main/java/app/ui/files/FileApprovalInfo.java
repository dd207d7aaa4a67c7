/*
 * Renders the pairing code of an OwnDeviceFileApproval as monospace text with a test tag, as
 * Compose content. The text style depends on whether the approval carries a security code:
 * titleLarge without one, bodyMedium with one.
 */
package app.ui.files;

import app.ui.components.ComposeJvmNames;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontFamily;

import com.pritabex.app.data.repository.OwnDeviceFileApproval;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class FileApprovalInfo implements Function2 {
    public final OwnDeviceFileApproval info;

    public FileApprovalInfo(OwnDeviceFileApproval ownDeviceFileApproval) {
        this.info = ownDeviceFileApproval;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        TextStyle titleLarge;
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // The body is skipped only when the low two bits of the flags equal 2 and the composer
        // allows skipping. In that case the content from the previous composition stays as it was.
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1293016535, intValue, -1, "com.pritabex.app.ui.files.FilesScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (FilesScreen.kt:2269)");
            }
            OwnDeviceFileApproval ownDeviceFileApproval = this.info;
            String str = ownDeviceFileApproval.getPairingCode();
            if (ownDeviceFileApproval.getSecurityCode() == null) {
                // Each branch reads the theme inside its own replace group with a distinct key.
                // When the security code appears or disappears, the group is replaced, so slots
                // from the other branch are not reused.
                composer.startReplaceGroup(689741079);
                titleLarge = MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.$stable).getTitleLarge();
                composer.endReplaceGroup();
            } else {
                composer.startReplaceGroup(689743159);
                titleLarge = MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.$stable).getBodyMedium();
                composer.endReplaceGroup();
            }
            // The test tag lets UI tests locate the code text. The font family is fixed to
            // monospace, and the style comes from the branch chosen above.
            ComposeJvmNames.Text__4IGK_g(str, TestTagKt.testTag(Modifier.Companion, "files_own_approval_pairing_code"), 0L, 0L, null, null, FontFamily.Companion.getMonospace(), 0L, null, null, 0L, 0, false, 0, 0, null, titleLarge, composer, 48, 0, 65468);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
