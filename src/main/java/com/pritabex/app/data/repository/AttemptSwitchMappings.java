/*
 * Holds an int table indexed by AttemptStatus ordinal that maps three ordinals to switch branch
 * numbers.
 */
package com.pritabex.app.data.repository;

// Ordinal lookup table used by switches over AttemptStatus.
public abstract class AttemptSwitchMappings {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // Slots 2, 4 and 3 get branches 1, 2 and 3 and every other slot stays 0, so the enum needs
        // at least five constants.
        int[] is = new int[AttemptStatus.values().length];
        try {
            AttemptStatus status = AttemptStatus.NotAttempted;
            is[2] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            AttemptStatus status = AttemptStatus.NotAttempted;
            is[4] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            AttemptStatus status = AttemptStatus.NotAttempted;
            is[3] = 3;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = is;
    }
}
