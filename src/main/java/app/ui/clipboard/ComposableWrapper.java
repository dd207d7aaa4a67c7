/*
 * Packs the arguments of one of three composables (clipboard send actions, a billing period option
 * card or a device list) into one class. The constructor used sets the kind, and invoke forwards
 * the stored values to the matching function. All three constructors reuse the same untyped slots
 * for different arguments, and invoke casts each slot back to the type its kind stored there.
 */
package app.ui.clipboard;

import androidx.compose.ui.Modifier;

import app.ui.components.ProUpgradeComponents;
import app.ui.remotefiles.RemoteFilesComposables;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ComposableWrapper implements Function2 {
    public final int kind;
    /**
     * Holds the message string for kind 0, the title string for kind 1 and the unpair callback for
     * kind 2.
     */
    public final Object label;
    /**
     * Holds the cancel callback for kind 0, the savings badge string for kind 1 or the device list
     * for kind 2.
     */
    public final Object secondary;
    public final boolean checked;
    public final boolean enabled;
    /**
     * Holds the Modifier for kind 0, the description string for kind 1 or the device click
     * callback for kind 2.
     */
    public final Object detail;
    public final Function0 onClick;
    public final int $changed;

    public ComposableWrapper(String label, String savingsBadge, boolean isSelected, boolean enabled, String description, Function0 onClick, int $changed) {
        this.kind = 1;
        this.label = label;
        this.secondary = savingsBadge;
        this.checked = isSelected;
        this.enabled = enabled;
        this.detail = description;
        this.onClick = onClick;
        this.$changed = $changed;
    }

    /**
     * isUnpaired goes into checked and drawFreezeGuard into enabled, and the default branch reads
     * them back from those same slots; a change to any slot here must be mirrored there.
     */
    public ComposableWrapper(List devices, boolean isUnpaired, Function1 onDeviceClick, boolean drawFreezeGuard, Function0 schedulePanelRefresh, Function1 onUnpair, int $changed) {
        this.kind = 2;
        this.secondary = devices;
        this.checked = isUnpaired;
        this.detail = onDeviceClick;
        this.enabled = drawFreezeGuard;
        this.onClick = schedulePanelRefresh;
        this.label = onUnpair;
        this.$changed = $changed;
    }

    public ComposableWrapper(boolean isPaid, Function0 addToProfile, Function0 cancel, boolean inProgress, Modifier modifier, String message, int $changed) {
        this.kind = 0;
        this.checked = isPaid;
        this.onClick = addToProfile;
        this.secondary = cancel;
        this.enabled = inProgress;
        this.detail = modifier;
        this.label = message;
        this.$changed = $changed;
    }

    public final Object invoke(Object obj, Object obj2) {
        // Kind 2 is reached through the default branch; the Composer comes from the first
        // argument, and the second argument is never read.
        switch (this.kind) {
            case 0: {
                ClipboardSendSection.ClipboardSendActions(checked, onClick, (Function0) secondary, enabled, (Modifier) detail, (String) label, (androidx.compose.runtime.Composer) obj, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags($changed | 1));
                return Unit.INSTANCE;
            }
            case 1: {
                ProUpgradeComponents.BillingPeriodOptionCard((String) label, (String) secondary, checked, enabled, (String) detail, onClick, (androidx.compose.runtime.Composer) obj, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags($changed | 1));
                return Unit.INSTANCE;
            }
            default: {
                RemoteFilesComposables.deviceListContent((List) secondary, checked, (Function1) detail, enabled, onClick, (Function1) label, (androidx.compose.runtime.Composer) obj, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags($changed | 1));
                return Unit.INSTANCE;
            }
        }
    }
}
