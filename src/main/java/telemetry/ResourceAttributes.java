/*
 * Builds telemetry resource data from a TelemetryConfig, chosen by mode. Mode 0 only checks that
 * the config's codec is set, throwing NullPointerException otherwise, and returns null. Any other
 * mode returns an insertion-ordered map that starts from the base attributes and overlays OS and
 * service keys read from the messageData map.
 */
package telemetry;

import com.google.firebase.messaging.z;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.Lazy;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

import attributes.BaseAttributes;
import resource.ResourceKeys;

public final class ResourceAttributes implements Function0 {
    public final TelemetryConfig config;

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Map map;
        int i = this.mode;
        TelemetryConfig telemetryConfig = this.config;

        switch (i) {
            case 0:
                Objects.requireNonNull(telemetryConfig.codec);
                return null;
            default:
                Set set = ResourceKeys.keys;
                BaseAttributes baseAttributes = telemetryConfig.baseAttributes;
                z zVar = telemetryConfig.messageData;
                if (zVar != null) {
                    // Forces the lazy value on the first call that needs it.
                    map = (Map) ((Lazy) zVar.d).getValue();
                } else {
                    map = null;
                }

                // A missing messageData or a null map becomes an empty map, so the lookups below
                // need no null checks.
                if (map == null) {
                    map = MapsKt.emptyMap();
                }
                LinkedHashMap linkedHashMap = new LinkedHashMap();
                // Base values go in first, so a key set below replaces a base value of the same
                // name.
                linkedHashMap.putAll(baseAttributes.values);

                Object obj = map.get("$os_name");
                String str = null;
                // Only String values count; a value of any other type is treated as absent.
                String osName = obj instanceof String ? (String) obj : null;

                if (osName != null) {
                    linkedHashMap.put("os.name", osName);
                }

                Object obj2 = map.get("$os_version");
                String osVersion = obj2 instanceof String ? (String) obj2 : null;

                if (osVersion != null) {
                    linkedHashMap.put("os.version", osVersion);
                }

                Object obj3 = map.get("$app_namespace");
                String appNamespace = obj3 instanceof String ? (String) obj3 : null;

                if (appNamespace == null) {
                    // service.name is always set in this branch, falling back to unknown_service.
                    // Example: a map holding only $os_name Android yields the base values plus
                    // os.name Android and service.name unknown_service.
                    appNamespace = "unknown_service";
                }

                linkedHashMap.put("service.name", appNamespace);

                Object obj4 = map.get("$app_version");
                if (obj4 instanceof String) {
                    str = (String) obj4;
                }

                if (str != null) {
                    linkedHashMap.put("service.version", str);
                }

                return linkedHashMap;
        }
    }

    public ResourceAttributes(TelemetryConfig telemetryConfig, int i) {
        this.mode = i;
        this.config = telemetryConfig;
    }

    public final int mode;
}
