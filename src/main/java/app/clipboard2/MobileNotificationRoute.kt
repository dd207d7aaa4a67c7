package app.clipboard2

/** The tab, event type and event id a tapped notification asks the main screen to open. */
data class MobileNotificationRoute(
    val destination: String,
    val eventType: String,
    val eventId: String,
)
