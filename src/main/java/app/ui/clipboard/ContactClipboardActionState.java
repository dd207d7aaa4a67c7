/*
 * Immutable value that holds whether copy and trust-and-copy are enabled and which label id names
 * the copy action, with equality over all three fields.
 */
package app.ui.clipboard;

public final class ContactClipboardActionState {
    public final int copyLabelRes;
    public final boolean copyEnabled;
    public final boolean trustAndCopyEnabled;

    public ContactClipboardActionState(boolean copyEnabled, boolean trustAndCopyEnabled, int copyLabelRes) {
        this.copyEnabled = copyEnabled;
        this.trustAndCopyEnabled = trustAndCopyEnabled;
        this.copyLabelRes = copyLabelRes;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // The class is final, so the instanceof test here checks for the exact type.
        if (!(other instanceof ContactClipboardActionState)) {
            return false;
        }
        ContactClipboardActionState state = (ContactClipboardActionState) other;
        if (this.copyEnabled != state.copyEnabled || this.trustAndCopyEnabled != state.trustAndCopyEnabled || this.copyLabelRes != state.copyLabelRes) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Combines the fields in order with the multiplier 31. For example, copyEnabled true,
        // trustAndCopyEnabled false and copyLabelRes 5 give (1231*31+1237)*31+5 = 1221343.
        return Integer.hashCode(this.copyLabelRes) + (Boolean.hashCode(this.copyEnabled) * 31 + Boolean.hashCode(this.trustAndCopyEnabled)) * 31;
    }

    public final String toString() {
        return new StringBuilder("ContactClipboardActionState(copyEnabled=").append(this.copyEnabled).append(", trustAndCopyEnabled=").append(this.trustAndCopyEnabled).append(", copyLabelRes=").append(this.copyLabelRes).append(")").toString();
    }
}
