/*
 * Immutable result of a cache clear that holds the number of bytes removed. Equality, hashing and
 * the text form all depend only on that count, so two results with the same count are
 * interchangeable as keys in sets and maps.
 */
package com.pritabex.app.data.repository;

public final class CacheClearResult {
    public final long removedBytes;

    public CacheClearResult(long removedBytes) {
        this.removedBytes = removedBytes;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CacheClearResult)) {
            return false;
        }
        CacheClearResult cacheClearResult = (CacheClearResult) other;
        return this.removedBytes == cacheClearResult.removedBytes;
    }

    public final int hashCode() {
        return Long.hashCode(this.removedBytes);
    }

    public final String toString() {
        return "CacheClearResult(removedBytes=" + this.removedBytes + ")";
    }
}
