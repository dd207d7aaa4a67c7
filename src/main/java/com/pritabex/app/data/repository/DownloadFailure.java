/*
 * Failure reason that carries a numeric code. Two instances are equal exactly when their codes
 * match. The hash is Integer.hashCode of the code, which is the code itself, so code 503 hashes to
 * 503.
 */
package com.pritabex.app.data.repository;


public final class DownloadFailure implements FailureReason {
    public final int code;

    public DownloadFailure(int code) {
        this.code = code;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DownloadFailure)) {
            return false;
        }
        return this.code == ((DownloadFailure) other).code;
    }

    public final int hashCode() {
        return Integer.hashCode(this.code);
    }

    public final String toString() {
        return "HttpFailure(code=" + this.code + ")";
    }
}
