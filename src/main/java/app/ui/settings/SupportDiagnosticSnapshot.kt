/*
 * Holds the values copySupportDiagnostics collects, one field per printed line of the support
 * text.
 */
package app.ui.settings

import android.os.Build
import app.ui.settings.BackgroundDeliveryState
import java.util.LinkedHashMap

/**
 * appVersion and androidVersion have defaults, so callers supply only the other fields.
 */
data class SupportDiagnosticSnapshot(
    val appVersion: String = "0.2.899",
    val androidVersion: String = Build.VERSION.RELEASE,
    val apiLevel: Int,
    val deviceModel: String,
    val signedIn: Boolean,
    val deviceIdSuffix: String,
    val serverHost: String,
    val notificationsAllowed: Boolean,
    val channelStates: LinkedHashMap<String, Boolean?>,
    val wifiOnly: Boolean,
    val autoDownload: Boolean,
    val notificationContentHidden: Boolean,
    val backgroundState: BackgroundDeliveryState,
    val lastBackgroundAt: Long,
    val lastBackgroundSucceeded: Boolean,
)
