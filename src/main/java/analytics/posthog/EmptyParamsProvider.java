/*
 * Gives every caller of getParams an empty map, so this provider contributes no parameters.
 */
package analytics.posthog;

import analytics.core.ParamsProvider;

import java.util.Map;

import kotlin.collections.MapsKt;

public final class EmptyParamsProvider implements ParamsProvider {
    @Override
    public final Map getParams() {
        return MapsKt.emptyMap();
    }
}
