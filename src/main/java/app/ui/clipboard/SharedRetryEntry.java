/*
 * Immutable value pairing an earliest retry time in Unix milliseconds with a backoff length;
 * equality, hashing and text are all built from both fields.
 */
package app.ui.clipboard;

public final class SharedRetryEntry {
    public final long backoffMs;
    public final long notBeforeUnixMs;

    public SharedRetryEntry(long notBeforeUnixMs, long backoffMs) {
        this.notBeforeUnixMs = notBeforeUnixMs;
        this.backoffMs = backoffMs;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SharedRetryEntry)) return false;
        SharedRetryEntry that = (SharedRetryEntry) other;
        if (this.notBeforeUnixMs != that.notBeforeUnixMs) return false;
        return this.backoffMs == that.backoffMs;
    }

    public final int hashCode() {
        // Folds each long into an int by xoring its two halves, then combines them as first * 31 +
        // second; for notBeforeUnixMs 1 and backoffMs 2 the hash is 33.
        return ((int) (notBeforeUnixMs ^ (notBeforeUnixMs >>> 32))) * 31 + ((int) (backoffMs ^ (backoffMs >>> 32)));
    }

    public final String toString() {
        return "SharedRetryEntry(notBeforeUnixMs=" + notBeforeUnixMs + ", backoffMs=" + backoffMs + ")";
    }
}
