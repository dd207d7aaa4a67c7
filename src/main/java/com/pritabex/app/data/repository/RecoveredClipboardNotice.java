/*
 * Immutable pair of boolean flags with value equality, hashing and a text form.
 */
package com.pritabex.app.data.repository;

public final class RecoveredClipboardNotice {
    public final boolean formatUnconfirmed;
    public final boolean plainFallback;

    /**
     * Arguments arrive as plainFallback then formatUnconfirmed, the opposite of the field
     * declaration order, so call sites must follow the constructor's order.
     */
    public RecoveredClipboardNotice(boolean plainFallback, boolean formatUnconfirmed) {
        this.plainFallback = plainFallback;
        this.formatUnconfirmed = formatUnconfirmed;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RecoveredClipboardNotice)) {
            return false;
        }
        RecoveredClipboardNotice recoveredClipboardNotice = (RecoveredClipboardNotice) other;
        if (this.plainFallback != recoveredClipboardNotice.plainFallback) {
            return false;
        }
        return this.formatUnconfirmed == recoveredClipboardNotice.formatUnconfirmed;
    }

    public final int hashCode() {
        // The hash is 31 times plainFallback's hash plus formatUnconfirmed's hash. For
        // plainFallback true and formatUnconfirmed false, that is 1231*31 + 1237 = 39398.
        return Boolean.hashCode(this.formatUnconfirmed) + (Boolean.hashCode(this.plainFallback) * 31);
    }

    public final String toString() {
        return "RecoveredClipboardNotice(plainFallback=" + this.plainFallback + ", formatUnconfirmed=" + this.formatUnconfirmed + ")";
    }
}
