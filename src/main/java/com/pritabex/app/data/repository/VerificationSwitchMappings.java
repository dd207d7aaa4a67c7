/*
 * Builds five switch tables that turn enum constants into branch numbers starting at 1:
 * PresenceStatus, AvailabilityStatus, UsageStatus and LifecycleStatus by fixed slot, and
 * ContactTrustStatus by ordinal. Each table is sized to its enum's constant count, and a slot left
 * unwritten stays 0, which matches no branch.
 */
package com.pritabex.app.data.repository;

import com.pritabex.app.data.clipboard.ContactTrustStatus;

import model.AvailabilityStatus;
import model.LifecycleStatus;
import model.PresenceStatus;

// Ordinal lookup tables used by switches over these enums.
public abstract class VerificationSwitchMappings {
    public static final int[] $EnumSwitchMapping$0;
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;
    public static final int[] $EnumSwitchMapping$3;
    public static final int[] $EnumSwitchMapping$4;

    static {
        // Slots 0, 2 and 3 get branches 1, 2 and 3; slot 1 is skipped and stays 0, and writing
        // slot 3 requires at least four presence constants.
        int[] is = new int[PresenceStatus.values().length];
        try {
            PresenceStatus status = PresenceStatus.Missing;
            is[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            PresenceStatus status = PresenceStatus.Missing;
            is[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            PresenceStatus status = PresenceStatus.Missing;
            is[3] = 3;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = is;
        // Slot 0 maps to branch 1, slot 2 to 2 and slot 1 to 3, so the middle two ordinals are
        // swapped relative to their branches.
        int[] is1 = new int[AvailabilityStatus.values().length];
        try {
            AvailabilityStatus status = AvailabilityStatus.Missing;
            is1[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            AvailabilityStatus status = AvailabilityStatus.Missing;
            is1[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            AvailabilityStatus status = AvailabilityStatus.Missing;
            is1[1] = 3;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$1 = is1;
        // Five slots map out of order: 0 to 1, 2 to 2, 1 to 3, then 3 to 4 and 4 to 5, so the enum
        // needs at least five constants.
        int[] is2 = new int[UsageStatus.values().length];
        try {
            UsageStatus status = UsageStatus.FirstUse;
            is2[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            UsageStatus status = UsageStatus.FirstUse;
            is2[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            UsageStatus status = UsageStatus.FirstUse;
            is2[1] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            UsageStatus status = UsageStatus.FirstUse;
            is2[3] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            UsageStatus status = UsageStatus.FirstUse;
            is2[4] = 5;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$2 = is2;
        // Lifecycle slots 0 through 5 map straight to branches 1 through 6, each one more than its
        // slot.
        int[] is3 = new int[LifecycleStatus.values().length];
        try {
            LifecycleStatus status = LifecycleStatus.Created;
            is3[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            LifecycleStatus status = LifecycleStatus.Created;
            is3[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            LifecycleStatus status = LifecycleStatus.Created;
            is3[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            LifecycleStatus status = LifecycleStatus.Created;
            is3[3] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            LifecycleStatus status = LifecycleStatus.Created;
            is3[4] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            LifecycleStatus status = LifecycleStatus.Created;
            is3[5] = 6;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$3 = is3;
        // Looks up Current, Changed, Unavailable and RekeyRequired by ordinal, giving branches 1
        // to 4; if one of them is missing, the catch skips only that entry.
        int[] is4 = new int[ContactTrustStatus.values().length];
        try {
            is4[ContactTrustStatus.Current.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is4[ContactTrustStatus.Changed.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is4[ContactTrustStatus.Unavailable.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            is4[ContactTrustStatus.RekeyRequired.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$4 = is4;
    }
}
