/*
 * Built once when the class initialises and then read by index. Its size is the number of
 * RelayNegotiationStatus constants that exist at run time.
 */
package app.ui.clipboard;

import com.pritabex.app.data.repository.RelayNegotiationStatus;

// Ordinal-to-branch table used by when expressions over RelayNegotiationStatus
public abstract class RelayStatusMapping {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // Slots this block does not write keep Java's default value of 0, so any constant after
        // the sixth maps to 0.
        int[] mapping = new int[RelayNegotiationStatus.values().length];
        try {
            RelayNegotiationStatus status = RelayNegotiationStatus.RelayDoesNotNegotiate;
            // Slot i gets branch i+1, so ordinal 0 maps to 1 and ordinal 5 maps to 6. Each write
            // has its own try block, so a NoSuchFieldError in one does not stop the others.
            mapping[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            RelayNegotiationStatus status = RelayNegotiationStatus.RelayDoesNotNegotiate;
            mapping[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            RelayNegotiationStatus status = RelayNegotiationStatus.RelayDoesNotNegotiate;
            mapping[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            RelayNegotiationStatus status = RelayNegotiationStatus.RelayDoesNotNegotiate;
            mapping[3] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            RelayNegotiationStatus status = RelayNegotiationStatus.RelayDoesNotNegotiate;
            mapping[4] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            RelayNegotiationStatus status = RelayNegotiationStatus.RelayDoesNotNegotiate;
            mapping[5] = 6;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = mapping;
    }
}
