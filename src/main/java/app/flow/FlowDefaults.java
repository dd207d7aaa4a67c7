/*
 * Holds DEFAULT_CONCURRENCY, set to 0 by the static block, which also reads the
 * kotlinx.coroutines.flow.defaultConcurrency property with default 16 and range 1 to
 * Integer.MAX_VALUE.
 */
package app.flow;

import internal.SystemProperties;

public abstract class FlowDefaults {

    public static final int DEFAULT_CONCURRENCY;

    static {
        DEFAULT_CONCURRENCY = 0;
        SystemProperties.getIntProperty("kotlinx.coroutines.flow.defaultConcurrency", 16, 1, Integer.MAX_VALUE);
    }
}
