/*
 * Byte array value with equality and hashing based on its contents, built from a copy of the
 * input.
 */
package bytes;

import io.sentry.config.a_2;

import java.util.Arrays;

public final class ImmutableBytes {

    public final byte[] data;

    public ImmutableBytes(byte[] data, int len) {
        // Copies the first len bytes. A len larger than data.length makes arraycopy throw, and a
        // negative len fails when the array is allocated.
        this.data = new byte[len];
        System.arraycopy(data, 0, this.data, 0, len);
    }

    public static ImmutableBytes from(byte[] data) {
        if (data == null) throw new NullPointerException("data must be non-null");
        return new ImmutableBytes(data, data.length);
    }

    @Override
    public boolean equals(Object other) {
        // A null argument fails the instanceof test, so equals returns false.
        if (!(other instanceof ImmutableBytes)) {
            return false;
        }
        return Arrays.equals(((ImmutableBytes) other).data, this.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.data);
    }

    public String toString() {
        return "Bytes(" + a_2.s(this.data) + ")";
    }
}
