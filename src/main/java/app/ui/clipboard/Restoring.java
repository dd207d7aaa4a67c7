/*
 * Restore state that carries a count and equals another Restoring only when the counts match:
 * Restoring(2) never equals Locked(2).
 */
package app.ui.clipboard;


public final class Restoring implements ClipboardRestoreState {
    /**
     * The count is stored as given, with no range check.
     */
    public final int count;

    public Restoring(int count) {
        this.count = count;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Restoring)) {
            return false;
        }
        return this.count == ((Restoring) other).count;
    }

    public final int hashCode() {
        return Integer.hashCode(this.count);
    }

    public final String toString() {
        return "Restoring(count=" + this.count + ")";
    }
}
