package app.clipboard2

import android.content.Intent
import app.clipboard3.ClipboardSessionIdentity

/** Reads the action owner identity from intent extras; returns null when any part is missing or invalid. */
object ActionOwnerIntents {
    fun parseActionOwner(intent: Intent): ClipboardSessionIdentity? {
        // Blank values count as missing, the same as absent extras.
        val accountId = intent.getStringExtra("action_owner_account")?.takeIf(String::isNotBlank)
            ?: return null
        val deviceId = intent.getStringExtra("action_owner_device")?.takeIf(String::isNotBlank)
            ?: return null
        val relayUrl = intent.getStringExtra("action_owner_relay")?.takeIf(String::isNotBlank)
            ?: return null
        // An absent epoch reads as -1, so any negative value is rejected; zero is accepted.
        val authEpoch = intent.getLongExtra("action_owner_epoch", -1L).takeIf { it >= 0L } ?: return null
        return ClipboardSessionIdentity(accountId, deviceId, authEpoch, relayUrl)
    }
}
