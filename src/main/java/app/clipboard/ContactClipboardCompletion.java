/*
 * Immutable value holding an applied format number, a persisted flag and two acknowledgement
 * flags. Equality and hashing use all four fields. copyAcknowledged derives a new value in which
 * acknowledgement flags not selected by a mask are forced to true.
 */
package app.clipboard;


public final class ContactClipboardCompletion {
    public final int appliedFormat;
    public final boolean appliedPersisted;
    public final boolean acknowledgementAdmitted;
    public final boolean acknowledgementConfirmed;

    public ContactClipboardCompletion(
            int appliedFormat,
            boolean appliedPersisted,
            boolean acknowledgementAdmitted,
            boolean acknowledgementConfirmed
    ) {
        this.appliedFormat = appliedFormat;
        this.appliedPersisted = appliedPersisted;
        this.acknowledgementAdmitted = acknowledgementAdmitted;
        this.acknowledgementConfirmed = acknowledgementConfirmed;
    }

    /** Copies the completion; acknowledgement flags whose mask bit is clear become true. */
    public static ContactClipboardCompletion copyAcknowledged(ContactClipboardCompletion completion, int mask) {
        int appliedFormat = completion.appliedFormat;
        boolean appliedPersisted = completion.appliedPersisted;
        // Only bits 4 and 8 of the mask matter, and the other fields are copied unchanged. For
        // example, mask 4 keeps the admitted flag as it was and sets confirmed to true, while mask
        // 0 sets both to true.
        boolean admitted = (mask & 4) != 0 ? completion.acknowledgementAdmitted : true;
        boolean confirmed = (mask & 8) != 0 ? completion.acknowledgementConfirmed : true;
        return new ContactClipboardCompletion(appliedFormat, appliedPersisted, admitted, confirmed);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The class is final, so instanceof here admits only exact instances, and null is
        // rejected.
        if (!(o instanceof ContactClipboardCompletion)) {
            return false;
        }
        ContactClipboardCompletion other = (ContactClipboardCompletion) o;
        if (appliedFormat != other.appliedFormat) {
            return false;
        }
        if (appliedPersisted != other.appliedPersisted) {
            return false;
        }
        if (acknowledgementAdmitted != other.acknowledgementAdmitted) {
            return false;
        }
        return acknowledgementConfirmed == other.acknowledgementConfirmed;
    }

    @Override
    public final int hashCode() {
        // Same 31-multiplier scheme as Objects.hash over the four fields in declaration order. For
        // example, format 1 with all flags false gives ((1*31+1237)*31+1237)*31+1237 = 1258132,
        // since false hashes to 1237.
        int hash = ((Integer.hashCode(appliedFormat) * 31 + Boolean.hashCode(appliedPersisted)) * 31 + Boolean.hashCode(acknowledgementAdmitted)) * 31;
        return Boolean.hashCode(acknowledgementConfirmed) + hash;
    }

    @Override
    public final String toString() {
        return "ContactClipboardCompletion(appliedFormat=" + appliedFormat + ", appliedPersisted=" + appliedPersisted
                + ", acknowledgementAdmitted=" + acknowledgementAdmitted + ", acknowledgementConfirmed=" + acknowledgementConfirmed + ")";
    }
}
