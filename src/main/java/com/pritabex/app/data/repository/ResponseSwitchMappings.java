/*
 * Builds an int table over ResponseStatus ordinals that maps slots 0, 1 and 2 to switch branches
 * 1, 2 and 3.
 */
package com.pritabex.app.data.repository;

// Ordinal lookup table used by switches over ResponseStatus.
public abstract class ResponseSwitchMappings {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // Slots past 2 stay 0, which matches no case label from 1 to 3; a caught NoSuchFieldError
        // also leaves its slot 0.
        int[] is = new int[ResponseStatus.values().length];
        try {
            ResponseStatus status = ResponseStatus.Accepted;
            is[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ResponseStatus status = ResponseStatus.Accepted;
            is[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ResponseStatus status = ResponseStatus.Accepted;
            is[2] = 3;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = is;
    }
}
