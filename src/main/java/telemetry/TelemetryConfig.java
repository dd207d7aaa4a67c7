/*
 * Holds telemetry state on top of AnalyticsRecord: a codec that ResourceAttributes mode 0 checks,
 * lifecycle flags and an exporter, all mutable fields that the constructor leaves at their
 * defaults.
 */
package telemetry;

import analytics.posthog.AnalyticsRecord;
import app.share.upload.ClipboardCodec;
import app.share.upload.ShareLinkUploadIntentDaoImpl;

public final class TelemetryConfig extends AnalyticsRecord {
    public ClipboardCodec codec;
    public boolean enabled;
    public boolean flushing;
    public ShareLinkUploadIntentDaoImpl exporter;
    public boolean shutdown;

    public TelemetryConfig(String str, TelemetryOptions options) {
        super(str, options);
    }
}
