/*
 * Checks the OverlayInfo from manager and reports through f_2.y with callback: false when there is
 * no info or it is not active, true otherwise. On the active path it reads the surveys list under
 * the info's lock first. A throwable from that read goes to w0_2.y with a message and
 * callback.logger, so run still reaches the true report.
 */
package analytics.posthog;

import analytics.core.OverlayInfo;

import com.google.crypto.tink.shaded.protobuf.w0_2;

import java.util.List;

import analytics.posthog.f_2;

import kotlin.collections.CollectionsKt;

import telemetry.TelemetryConfig;

public final class SurveyLoadTask {
    public final f_2 manager;
    public final TelemetryConfig callback;

    public SurveyLoadTask(f_2 manager, TelemetryConfig callback) {
        this.manager = manager;
        this.callback = callback;
    }

    public final void run() {
        f_2 manager = this.manager;
        TelemetryConfig callback = this.callback;
        OverlayInfo info = manager.v();
        List list = null;
        if (info == null || !info.active.get()) {
            f_2.y(callback, false);
            return;
        }
        try {
            // manager.v() is called again here instead of reusing info, so a null result at this
            // point is handled on its own branch.
            OverlayInfo current = manager.v();
            if (current != null) {
                synchronized (current.lock) {
                    list = current.surveys;
                }
                if (list == null) {
                    CollectionsKt.emptyList();
                }
            }
            else {
                CollectionsKt.emptyList();
            }
        }
        catch (Throwable error) {
            w0_2.y("Failed to notify surveys loaded: ", error, '.', callback.logger);
        }
        f_2.y(callback, true);
    }
}
