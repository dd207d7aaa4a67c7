/*
 * Immutable pairing of a clipboard-enabled flag with an update time in milliseconds, compared by
 * both values.
 */
package com.pritabex.app.data.repository;

public final class SelfState {
    public final boolean clipboardEnabled;
    public final long updatedMs;

    /**
     * Arguments arrive as updatedMs then clipboardEnabled, the reverse of the field declaration
     * order.
     */
    public SelfState(long updatedMs, boolean clipboardEnabled) {
        this.clipboardEnabled = clipboardEnabled;
        this.updatedMs = updatedMs;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SelfState)) {
            return false;
        }
        SelfState selfState = (SelfState) other;
        if (this.clipboardEnabled != selfState.clipboardEnabled) {
            return false;
        }
        return this.updatedMs == selfState.updatedMs;
    }

    public final int hashCode() {
        // The hash is 31 times the flag's hash plus the time's hash. With true and 0 ms, that is
        // 1231*31 + 0 = 38161.
        return Long.hashCode(this.updatedMs) + (Boolean.hashCode(this.clipboardEnabled) * 31);
    }

    public final String toString() {
        return "SelfState(clipboardEnabled=" + this.clipboardEnabled + ", updatedMs=" + this.updatedMs + ")";
    }
}
