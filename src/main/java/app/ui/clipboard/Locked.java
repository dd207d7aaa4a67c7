/*
 * Restore state that carries a count and compares by that count alone: Locked(3) equals Locked(3)
 * but never equals Restoring(3).
 */
package app.ui.clipboard;


public final class Locked implements ClipboardRestoreState {
    /**
     * The count is stored as given, including zero or negative values.
     */
    public final int count;

    public Locked(int count) {
        this.count = count;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Locked)) {
            return false;
        }
        return this.count == ((Locked) other).count;
    }

    public final int hashCode() {
        return Integer.hashCode(this.count);
    }

    public final String toString() {
        return "Locked(count=" + this.count + ")";
    }
}
