/*
 * Value object holding a status, a numeric key id, a key type and a key prefix, with equality,
 * hashing and a text form built from all four fields.
 */
package app.keys;

import androidx.compose.foundation.text.modifiers.e_2;

import java.util.Objects;

import binding.BindingException;

public final class KeyInfo {
    public final BindingException status;
    public final int keyId;
    public final String keyType;
    public final String keyPrefix;

    public KeyInfo(BindingException status, int keyId, String keyType, String keyPrefix) {
        this.status = status;
        this.keyId = keyId;
        this.keyType = keyType;
        this.keyPrefix = keyPrefix;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof KeyInfo)) return false;
        KeyInfo that = (KeyInfo) other;
        // status is compared by reference and the two strings by content; keyType and keyPrefix of
        // this object are dereferenced, so they must not be null here.
        return status == that.status
            && keyId == that.keyId
            && keyType.equals(that.keyType)
            && keyPrefix.equals(that.keyPrefix);
    }

    @Override
    public final int hashCode() {
        // Objects.hash boxes keyId and accepts null fields.
        return Objects.hash(status, Integer.valueOf(keyId), keyType, keyPrefix);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("(status=");
        sb.append(status);
        sb.append(", keyId=");
        sb.append(keyId);
        sb.append(", keyType='");
        return e_2.p(sb, keyType, "', keyPrefix='", keyPrefix, "')");
    }
}
