package app.config;

import android.app.Activity;
import android.content.res.Configuration;

import app.util.ValueCallback;

/**
 * Forwards configuration changes to the host's picker for the single activity given at
 * construction.
 */
public final class ConfigChangeConsumer implements ValueCallback {
    public final ConfigHost host;
    public final Activity activity;

    public ConfigChangeConsumer(final ConfigHost host, final Activity activity) {
        this.host = host;
        this.activity = activity;
    }

    @Override
    public final void accept(final Object value) {
        // The new configuration is not read; the picker is refreshed for the activity instead.
        final Configuration config = (Configuration) value;
        final var picker = host.picker;
        // The picker is read once into a local so the null check and the call use the same
        // reference. With no picker, the change is dropped.
        if (picker != null) picker.onConfigChanged(activity, host.getCtx(activity));
    }
}
