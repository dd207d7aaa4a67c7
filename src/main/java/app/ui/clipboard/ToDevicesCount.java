/*
 * An immutable ToDevicesState that carries a device count and is compared by value.
 */
package app.ui.clipboard;

public final class ToDevicesCount implements ToDevicesState {
    public final int count;

    public ToDevicesCount(int i) {
        this.count = i;
    }

    /**
     * Equal only to another ToDevicesCount with the same count; other ToDevicesState types never
     * match.
     */
    @Override
    public final boolean equals(Object obj) {
        int i;
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ToDevicesCount)) {
            return false;
        }
        i = ((ToDevicesCount)obj).count;
        if (count != i) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the count itself, which keeps it consistent with equals.
        return Integer.hashCode(count);
    }

    /**
     * Prints the type as ToDevices; for example, count 3 gives ToDevices(count=3).
     */
    @Override
    public final String toString() {
        int i;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("ToDevices(count=");
        i = count;
        stringBuilder.append(i);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}
