/*
 * Defines the versioned history document shape and a process-wide cached preferences handle.
 */
package com.pritabex.app.data.clipboard

import android.content.SharedPreferences
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

class ContactClipboardHistoryStore {
    @Keep
    data class Document(
        @SerializedName("version") val version: Int,
        @SerializedName("items") val items: List<ContactClipboardHistoryRecord> = emptyList(),
        @SerializedName("previews") val previews: Map<String, String> = emptyMap(),
        @SerializedName("comments") val comments: Map<String, String> = emptyMap(),
    )

    companion object {
        /** The history key store, opened once per process. */
        @Volatile
        var cachedPreferences: SharedPreferences? = null
    }
}
