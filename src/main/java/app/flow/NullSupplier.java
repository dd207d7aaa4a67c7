/*
 * A stateless no-argument function whose invoke always returns null; NULL_INSTANCE is one shared
 * instance, so callers need not allocate their own.
 */
package app.flow;

import kotlin.jvm.functions.Function0;

public final class NullSupplier implements Function0 {

    public static final NullSupplier NULL_INSTANCE = new NullSupplier();

    public NullSupplier() {
    }

    @Override
    public final Object invoke() {
        return null;
    }
}
