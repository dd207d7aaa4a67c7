/*
 * Turns each flag read into a "$feature_flag_called" analytics event, at most once per flag key
 * and value. The method stops early when the client has no flag overlay or its config does not
 * turn such events on. It then records the value in client.flagCalls under client.flagCallsLock,
 * and only a value not seen before goes further. Flag, request id and evaluation time are read
 * from the overlay, each under overlay.lock, and the resulting properties go to client.capture.
 */
package analytics.posthog

import com.posthog.internal.FeatureFlag
import tracking.FeatureFlagCallback

// Captures a "$feature_flag_called" event the first time each value of a flag is reported.
class FeatureFlagListener(val client: PostHog) :
    FeatureFlagCallback {
    override fun onFeatureFlagCalled(value: Any?, key: String) {
        if (client.featureFlags() == null) return
        if (client.config?.sendFeatureFlagEvent != true) return
        // The lookup and the add share one lock, so two threads reporting the same key and value
        // cannot both capture. For example, a second report of true for one key finds true already
        // listed and returns.
        val shouldCapture = synchronized(client.flagCallsLock) {
            val hosts = client.flagCalls.getOrPut(key) { mutableListOf() }
            if (value in hosts) {
                false
            } else {
                hosts.add(value)
                true
            }
        }
        if (!shouldCapture) return
        val overlay = client.featureFlags() ?: return
        overlay.ensureLoaded()
        val flag = synchronized(overlay.lock) { overlay.flags?.get(key) as? FeatureFlag }
        overlay.ensureLoaded()
        val requestId = synchronized(overlay.lock) { overlay.requestId }
        overlay.ensureLoaded()
        val evaluated = synchronized(overlay.lock) { overlay.evaluatedAt }
        // A flag with no reason gives an empty string, but the reason is only sent when the flag
        // itself was found.
        val reason = flag?.reason?.description ?: ""
        val properties = mutableMapOf<String, Any?>(
            "\$feature_flag" to key,
            "\$feature_flag_response" to (value ?: ""),
        )
        if (requestId != null) properties["\$feature_flag_request_id"] = requestId
        if (evaluated != null) properties["\$feature_flag_evaluated_at"] = evaluated.toLong()
        if (flag != null) {
            properties["\$feature_flag_id"] = flag.metadata.id
            properties["\$feature_flag_version"] = flag.metadata.version
            properties["\$feature_flag_reason"] = reason
        }
        client.capture(
            event = "\$feature_flag_called",
            properties = properties,
        )
    }
}
