/*
 * A stateless singleton ClipCoroutine value, in which every NeedsPro instance equals every other.
 */
package app.ui.sharedfolder;

public final class NeedsPro implements ClipCoroutine {
    public static final NeedsPro INSTANCE = new NeedsPro();

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            return other instanceof NeedsPro;
        }
    }

    @Override
    public final int hashCode() {
        // The hash is fixed, so equal instances always hash alike.
        return 943809547;
    }

    @Override
    public final String toString() {
        return "NeedsPro";
    }
}
