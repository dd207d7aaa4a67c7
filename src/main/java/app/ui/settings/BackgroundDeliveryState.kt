package app.ui.settings

/** Background delivery as the settings screen reports it: scheduled, running now, or not scheduled. */
enum class BackgroundDeliveryState { Active, Running, NotScheduled }
