/*
 * Wraps an AtomicReference that starts out null, for sharing one value.
 */
package app.clipboard;

import java.util.concurrent.atomic.AtomicReference;

public final class ReferenceHolder {
    public final AtomicReference ref = new AtomicReference(null);
}
