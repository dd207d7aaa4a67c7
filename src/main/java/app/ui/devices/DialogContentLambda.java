/*
 * Renders one of four dialog slots chosen by kind, with first, second and isBusy carrying that
 * slot's inputs as untyped objects that each branch casts back. Kinds 0 and 1 wrap a body built
 * from a join request or a contact file review in a scroll body. Kind 2 draws a save text button
 * for a clip editor, and any other kind draws a settings save button whose callback is remembered
 * per view model. Every branch has the same Compose shape: skip when nothing changed, otherwise
 * emit content between optional trace start and end calls, and return Unit.
 */
package app.ui.devices;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import app.auth.SettingsActionFunction;
import com.pritabex.app.data.model.PendingJoinRequest;
import com.pritabex.app.data.repository.FileContactSecurityReview;
import app.ui.components.PritaBexComponents;
import app.ui.files.ContactFileSecurityDialogKt;
import app.ui.savedclips.ClipEditorState;
import app.ui.savedclips.SavedClipsTabKt;
import app.ui.settings.SettingsScreenKt;
import app.ui.settings.SettingsViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.reflect.KFunction;

/**
 * Shared dialog content lambda; {@code kind} selects which dialog slot is rendered.
 */
public final class DialogContentLambda implements Function2 {
    /**
     * Slot input that each branch casts: a PendingJoinRequest for 0, a FileContactSecurityReview
     * for 1, a Function0 click handler for 2 and a SettingsViewModel for any other kind; an object
     * of the wrong type for the chosen kind fails with a ClassCastException on invoke.
     */
    public final Object first;
    /**
     * Second input: the request text for 0, a MutableState for 1, a ClipEditorState for 2 and a
     * State for the settings label otherwise.
     */
    public final Object second;
    /**
     * Passed to the body builders for kinds 0 and 1; for kind 2 a true value disables the save
     * button.
     */
    public final boolean isBusy;
    public final int kind;

    /**
     * General constructor; the caller picks kind and must supply objects that match the casts in
     * that kind's branch.
     */
    public DialogContentLambda(Object first, boolean isBusy, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.isBusy = isBusy;
        this.second = second;
    }

    /**
     * Fixes kind to 0, so the join request dialog needs no explicit kind.
     */
    public DialogContentLambda(PendingJoinRequest request, String text, boolean busy) {
        this.kind = 0;
        this.first = request;
        this.second = text;
        this.isBusy = busy;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // Kinds other than 0, 1 and 2 fall through to the settings branch rather than failing.
        switch (kind) {
        case 0: {
        Composer composer = (Composer) p1;
        int intValue = ((Number) p2).intValue();
        // When the low two bits of the change mask equal 2, no parameter changed; if the composer
        // also allows skipping, the group is skipped and its earlier output is kept.
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            // Trace start runs only while tracing is on, and the end call checks the same flag, so
            // the events stay balanced.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1678680293, intValue, -1, "com.pritabex.app.ui.devices.PendingJoinRequestDialog.<anonymous> (DevicesScreen.kt:607)");
            }
            PritaBexComponents.DialogScrollBody(false, DevicesScreenContentKt.joinRequestBody((PendingJoinRequest) first, (String) second, isBusy), composer, 48, 1);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
        }
        case 1: {
        Composer composer = (Composer) p1;
        int intValue = ((Number) p2).intValue();
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(273536029, intValue, -1, "com.pritabex.app.ui.files.ContactFileSecurityDialog.<anonymous> (ContactFileSecurityDialog.kt:47)");
            }
            PritaBexComponents.DialogScrollBody(false, ContactFileSecurityDialogKt.contactFileSecurityBody((FileContactSecurityReview) first, isBusy, (MutableState) second), composer, 48, 1);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
        }
        case 2: {
        Composer composer = (Composer) p1;
        int intValue = ((Number) p2).intValue();
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-160224892, intValue, -1, "com.pritabex.app.ui.savedclips.ClipEditorDialog.<anonymous> (SavedClipsTab.kt:681)");
            }
            // The save button is enabled only while not busy and the editor body is non-empty; for
            // example, body "" disables it, and body "a" with isBusy false enables it.
            ButtonKt.TextButton((Function0) first, null, !isBusy && ((ClipEditorState) second).getBody().length() > 0, null, null, null, null, null, null, (Function3) SavedClipsTabKt.getSaveButtonLabel(), composer, 805306368, 506);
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
                ComposerKt.traceEventStart(1361682435, intValue, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1299)");
            }
            SettingsViewModel viewModel = (SettingsViewModel) first;
            // The remember call sits in its own replace group so its slot position stays stable
            // across recompositions; the start and end calls must stay paired.
            composer.startReplaceGroup(-694716136);
            boolean changedInstance = composer.changedInstance(viewModel);
            Object rememberedValue = composer.rememberedValue();
            // The action is rebuilt only when a different view model instance arrives or nothing
            // has been remembered yet, so recompositions reuse the same callback object.
            if (changedInstance || rememberedValue == Composer.Companion.getEmpty()) {
                rememberedValue = new SettingsActionFunction(viewModel, 7);
                composer.updateRememberedValue(rememberedValue);
            }
            KFunction action = (KFunction) rememberedValue;
            composer.endReplaceGroup();
            ButtonKt.TextButton((Function0) action, null, isBusy, null, null, null, null, null, null, SettingsScreenKt.saveButtonLabel((State) second), composer, 805306368, 506);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
        }
        }
    }
}
