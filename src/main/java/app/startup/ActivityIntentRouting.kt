package app.startup

import android.content.Intent
import android.net.Uri

/** Replaces only route-owning fields and keeps every unrelated intent field intact. */
data class ActivityIntentRouting(
    val deepLink: String?,
    val notificationExtras: Map<String, String>
) {
    fun applyTo(intent: Intent): Intent = Intent(intent).also {
        // Passing the old type keeps it, since setting data alone would clear the type; a null
        // deepLink clears the data URI.
        it.setDataAndType(deepLink?.let(Uri::parse), intent.type)
        val keysToClear = NotificationExtras.EXTRA_KEYS
        // All known notification keys are cleared first, so extras from an earlier notification
        // never carry over.
        keysToClear.forEach(it::removeExtra)
        notificationExtras.forEach { (key, value) -> it.putExtra(key, value) }
    }

    companion object {
        /** The routing an intent carries: its data URI and its known notification string extras. */
        fun fromIntent(intent: Intent): ActivityIntentRouting = ActivityIntentRouting(
            deepLink = intent.dataString,
            notificationExtras = NotificationExtras.EXTRA_KEYS.mapNotNull { key ->
                intent.getStringExtra(key)?.let { value -> key to value }
            }.toMap(),
        )
    }
}
