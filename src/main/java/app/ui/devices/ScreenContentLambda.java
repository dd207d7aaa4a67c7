/*
 * Renders one of five small composable slots selected by kind, with first, second and third as
 * untyped inputs that each branch casts to its own types. Kinds 0 to 2 draw text buttons for the
 * devices and files screens, and their click callbacks are remembered and rebuilt only when the
 * captured objects change. Kind 3 draws a settings counter or error text, and any other kind draws
 * a size or download progress line for a shared folder entry. Each branch skips when the change
 * mask and composer allow it and brackets its output with optional trace events.
 */
package app.ui.devices;

import android.content.Context;

import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.State;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.res.StringResources_androidKt;

import app.clipboard2.LambdaSwitch;
import app.clipboard3.FileSizeUnits;
import com.pritabex.app.data.model.BrowseEntry;
import com.pritabex.app.data.repository.ContactIdentityRepairReview;
import com.pritabex.app.data.repository.DeviceItem;
import com.pritabex.app.data.repository.OwnDeviceFileApproval;
import com.pritabex.app.data.repository.RemoteFetchProgress;
import format.AppForegroundState;
import app.ui.clipboard.ComposeSlotLambda;
import app.ui.files.FilesViewModel;
import app.ui.files.FilesScreenKt;
import app.ui.files.FilesViewModelAction;
import app.ui.files.IdentityReviewAction;
import app.ui.files.RepairTextLambda;
import app.ui.files.ReviewActionCallback;
import app.ui.files.ScreenLambdas;
import app.ui.settings.SettingsUiState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Shared composable content lambda; {@code kind} selects which screen slot is rendered.
 */
public final class ScreenContentLambda implements Function2 {
    /**
     * First input: a DevicesViewModel for 0, a FilesViewModel for 1, an OwnDeviceFileApproval for
     * 2, a nullable String for 3 and a Context otherwise.
     */
    public final Object first;
    /**
     * Second input, in kind order: a DeviceItem, a ContactIdentityRepairReview, a FilesViewModel,
     * the current text String, or a nullable RemoteFetchProgress.
     */
    public final Object second;
    /**
     * Third input: a State for kinds 0 to 3 and a BrowseEntry otherwise.
     */
    public final Object third;
    public final int kind;

    public ScreenContentLambda(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // Kinds above 3 all land in the default branch.
        switch (kind) {
        case 0: {
        Composer composer = (Composer) p1;
        int intValue = ((Number) p2).intValue();
        DevicesViewModel viewModel = (DevicesViewModel) first;
        DeviceItem device = (DeviceItem) second;
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1540979734, intValue, -1, "com.pritabex.app.ui.devices.DevicesScreen.<anonymous>.<anonymous> (DevicesScreen.kt:377)");
            }
            composer.startReplaceGroup(-303334078);
            // Bitwise or makes both change checks run on every pass, which keeps the composer's
            // recorded keys in step.
            boolean changed = composer.changedInstance(viewModel) | composer.changed(device);
            Object rememberedValue = composer.rememberedValue();
            if (changed || rememberedValue == Composer.Companion.getEmpty()) {
                rememberedValue = new LambdaSwitch(20, viewModel, device);
                composer.updateRememberedValue(rememberedValue);
            }
            Function0 onClick = (Function0) rememberedValue;
            composer.endReplaceGroup();
            // The button is enabled only while the State in third holds null, so any non-null
            // string there disables it; the label lambda is itself remembered with the device
            // captured.
            ButtonKt.TextButton(onClick, null, (String) ((State) third).getValue() == null, null, null, null, null, null, null, ComposableLambdaKt.rememberComposableLambda(1840293011, true, new ComposeSlotLambda(device, 2), composer, 54), composer, 805306368, 506);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
        }
        case 1: {
        Composer composer = (Composer) p1;
        int intValue = ((Number) p2).intValue();
        FilesViewModel viewModel = (FilesViewModel) first;
        ContactIdentityRepairReview review = (ContactIdentityRepairReview) second;
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1548082375, intValue, -1, "com.pritabex.app.ui.files.FilesScreen.<anonymous>.<anonymous> (FilesScreen.kt:2219)");
            }
            // Enabled only when no dialog is showing and the view model reports the review's owner
            // as its own.
            boolean enabled = !FilesScreenKt.getDialogVisible((State) third) && viewModel.isOwner(review.owner);
            composer.startReplaceGroup(835524155);
            boolean changed = composer.changedInstance(viewModel) | composer.changed(review);
            Object rememberedValue = composer.rememberedValue();
            if (changed || rememberedValue == Composer.Companion.getEmpty()) {
                rememberedValue = new IdentityReviewAction(viewModel, review, 0);
                composer.updateRememberedValue(rememberedValue);
            }
            Function0 onClick = (Function0) rememberedValue;
            composer.endReplaceGroup();
            ButtonKt.TextButton(onClick, null, enabled, null, null, null, null, null, null, ComposableLambdaKt.rememberComposableLambda(-653775958, true, new RepairTextLambda(review, 0), composer, 54), composer, 805306368, 506);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
        }
        case 2: {
        Composer composer = (Composer) p1;
        int intValue = ((Number) p2).intValue();
        State state = (State) third;
        OwnDeviceFileApproval approval = (OwnDeviceFileApproval) first;
        FilesViewModel viewModel = (FilesViewModel) second;
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1249906018, intValue, -1, "com.pritabex.app.ui.files.FilesScreen.<anonymous>.<anonymous> (FilesScreen.kt:2304)");
            }
            // A security code on the approval selects the review callback and the code label;
            // without one, the button falls back to a view-model-only action and the default
            // label.
            if (approval.securityCode != null) {
                // Each branch opens its own replace group with a distinct key, so switching
                // between branches drops the other branch's remembered callback instead of reusing
                // it by position.
                composer.startReplaceGroup(137337573);
                boolean enabled = !FilesScreenKt.getDialogVisible(state);
                composer.startReplaceGroup(835716412);
                // Rebuilt when the view model instance or the approval changes.
                boolean changed2 = composer.changedInstance(viewModel) | composer.changed(approval);
                Object rememberedValue = composer.rememberedValue();
                if (changed2 || rememberedValue == Composer.Companion.getEmpty()) {
                    rememberedValue = new ReviewActionCallback(viewModel, approval, 2);
                    composer.updateRememberedValue(rememberedValue);
                }
                Function0 onClick = (Function0) rememberedValue;
                composer.endReplaceGroup();
                ButtonKt.TextButton(onClick, null, enabled, null, null, null, null, null, null, (Function3) ScreenLambdas.securityCodeActionLabel, composer, 805306368, 506);
                composer.endReplaceGroup();
            } else {
                composer.startReplaceGroup(137530796);
                boolean enabled = !FilesScreenKt.getDialogVisible(state);
                composer.startReplaceGroup(835722646);
                // Only the view model is a key here because this callback captures nothing else.
                boolean changed3 = composer.changedInstance(viewModel);
                Object rememberedValue = composer.rememberedValue();
                if (changed3 || rememberedValue == Composer.Companion.getEmpty()) {
                    rememberedValue = new FilesViewModelAction(viewModel, 3);
                    composer.updateRememberedValue(rememberedValue);
                }
                Function0 onClick = (Function0) rememberedValue;
                composer.endReplaceGroup();
                ButtonKt.TextButton(onClick, null, enabled, null, null, null, null, null, null, (Function3) ScreenLambdas.defaultActionLabel, composer, 805306368, 506);
                composer.endReplaceGroup();
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
        }
        case 3: {
        Composer composer = (Composer) p1;
        int intValue = ((Number) p2).intValue();
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-208995910, intValue, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1288)");
            }
            // The text falls back in order: the device name error from the UI state, then first if
            // non-null, then a counter of second's length against 50; for example, no error, first
            // null and second "Phone" gives "5/50".
            String errorText = ((SettingsUiState) ((State) third).getValue()).deviceNameError;
            if (errorText == null) {
                errorText = (String) first;
                if (errorText == null) {
                    // This step needs second to be non-null, since length is called on it.
                    errorText = ((String) second).length() + "/50";
                }
            }
            TextKt.Text__4IGK_g(errorText, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
        }
        default: {
        Composer composer = (Composer) p1;
        int intValue = ((Number) p2).intValue();
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1053346439, intValue, -1, "com.pritabex.app.ui.sharedfolder.EntryRow.<anonymous> (SharedFolderBrowser.kt:1064)");
            }
            // Size units are read from the context once per pass and shared by every size
            // formatted below.
            FileSizeUnits units = AppForegroundState.sizeUnits((Context) first);
            RemoteFetchProgress progress = (RemoteFetchProgress) second;
            // The string resource lookup runs only when progress is non-null, so it is wrapped in
            // a group to keep slot positions the same whether or not it runs.
            composer.startReplaceGroup(-295406787);
            // With progress, the resource is filled with the done bytes and then the total bytes,
            // both formatted in the same units.
            String progressText = progress == null ? null : StringResources_androidKt.stringResource(com.foldpair.app.R.string.remote_fetch_progress, new Object[]{AppForegroundState.formatSize(progress.doneBytes, units), AppForegroundState.formatSize(progress.totalBytes, units)}, composer, 0);
            composer.endReplaceGroup();
            // Without progress, the entry's own size is shown instead.
            TextKt.Text__4IGK_g(progressText == null ? AppForegroundState.formatSize(((BrowseEntry) third).getSizeBytes(), units) : progressText, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
        }
        }
    }
}
