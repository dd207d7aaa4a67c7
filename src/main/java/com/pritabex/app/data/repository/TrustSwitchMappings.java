/*
 * Builds two switch tables, one over AvailabilityStatus by fixed slot and one over
 * ContactTrustStatus by each constant's ordinal.
 */
package com.pritabex.app.data.repository;

import com.pritabex.app.data.clipboard.ContactTrustStatus;

import model.AvailabilityStatus;

// Ordinal lookup tables used by switches over these enums.
public abstract class TrustSwitchMappings {
    public static final int[] $EnumSwitchMapping$0;
    public static final int[] $EnumSwitchMapping$1;

    static {
        // Slots 0, 2 and 1 get branches 1, 2 and 3, so the constant at ordinal 1 maps to 3 and the
        // one at ordinal 2 maps to 2.
        int[] is = new int[AvailabilityStatus.values().length];
        try {
            AvailabilityStatus status = AvailabilityStatus.Missing;
            is[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            AvailabilityStatus status = AvailabilityStatus.Missing;
            is[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            AvailabilityStatus status = AvailabilityStatus.Missing;
            is[1] = 3;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = is;
        // Because entries are placed by ordinal(), they stay right if the enum's order changes;
        // constants other than Current and Changed stay 0.
        int[] is1 = new int[ContactTrustStatus.values().length];
        try {
            is1[ContactTrustStatus.Current.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is1[ContactTrustStatus.Changed.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$1 = is1;
    }
}
