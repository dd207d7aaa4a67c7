/*
 * Immutable pair of byte counts, done and total, with value equality over both counts.
 */
package com.pritabex.app.data.repository;


public final class RemoteFetchProgress {
    public final long doneBytes;
    public final long totalBytes;

    public RemoteFetchProgress(long doneBytes, long totalBytes) {
        this.doneBytes = doneBytes;
        this.totalBytes = totalBytes;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RemoteFetchProgress)) {
            return false;
        }
        RemoteFetchProgress remoteFetchProgress = (RemoteFetchProgress) other;
        if (this.doneBytes != remoteFetchProgress.doneBytes) {
            return false;
        }
        return this.totalBytes == remoteFetchProgress.totalBytes;
    }

    public final int hashCode() {
        // The hash is 31 times doneBytes' hash plus totalBytes' hash, in int arithmetic. Done 1
        // and total 2 give 31 + 2 = 33, while done 2 and total 1 give 62 + 1 = 63, so swapped
        // counts hash differently.
        return Long.hashCode(this.totalBytes) + (Long.hashCode(this.doneBytes) * 31);
    }

    public final String toString() {
        // Renders, for example, RemoteFetchProgress(doneBytes=1, totalBytes=2).
        StringBuilder sb = new StringBuilder("RemoteFetchProgress(doneBytes=");
        sb.append(this.doneBytes);
        sb.append(", totalBytes=");
        sb.append(this.totalBytes);
        sb.append(")");
        return sb.toString();
    }
}
