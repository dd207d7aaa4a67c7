/*
 * Holds the fields describing one push notification, with copy and save actions off by default.
 */
package app.clipboard2

data class PushNotificationSpec(
    val eventType: String,
    val eventId: String,
    val title: String,
    val body: String,
    val destination: String,
    val channelId: String,
    val canCopy: Boolean = false,
    val canSave: Boolean = false,
    val titleResId: Int? = null,
    val bodyResId: Int? = null,
)
