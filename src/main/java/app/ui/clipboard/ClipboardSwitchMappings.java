/*
 * Builds three int tables once, at class load, that turn a delivery status, a lifecycle event or
 * an apply result into a small case number for a switch. Each table is as long as its enum's
 * values(); slots left unset keep 0, which matches no numbered case.
 */
package app.ui.clipboard;

import androidx.lifecycle.Lifecycle;

import app.clipboard3.ClipboardApplyResult;
import com.pritabex.app.data.repository.DeliveryStatus;

// Ordinal lookup tables for when-expressions over these enums.
public abstract class ClipboardSwitchMappings {
    /**
     * Filled by direct index 0 to 5, each index i holding i + 1, so index 2 yields case 3.
     */
    public static final int[] $EnumSwitchMapping$0;
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;

    static {
        int[] deliveryStatusMapping = new int[DeliveryStatus.values().length];
        try {
            deliveryStatusMapping[0] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            deliveryStatusMapping[1] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            deliveryStatusMapping[2] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            deliveryStatusMapping[3] = 4;
        } catch (NoSuchFieldError ignored) {}
        try {
            deliveryStatusMapping[4] = 5;
        } catch (NoSuchFieldError ignored) {}
        try {
            deliveryStatusMapping[5] = 6;
        } catch (NoSuchFieldError ignored) {}
        $EnumSwitchMapping$0 = deliveryStatusMapping;
        // Only ON_RESUME and ON_PAUSE get cases, 1 and 2, looked up by ordinal, and every other
        // event reads 0; each NoSuchFieldError catch lets a table still build if a named constant
        // is absent at run time.
        int[] lifecycleEventMapping = new int[Lifecycle.Event.values().length];
        try {
            lifecycleEventMapping[Lifecycle.Event.ON_RESUME.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            lifecycleEventMapping[Lifecycle.Event.ON_PAUSE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        $EnumSwitchMapping$1 = lifecycleEventMapping;
        // Uses the same direct scheme as the delivery table, limited to indexes 0 and 1.
        int[] applyResultMapping = new int[ClipboardApplyResult.values().length];
        try {
            applyResultMapping[0] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            applyResultMapping[1] = 2;
        } catch (NoSuchFieldError ignored) {}
        $EnumSwitchMapping$2 = applyResultMapping;
    }
}
