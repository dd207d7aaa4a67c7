/*
 * Two settlement states, each serialized by Gson under its own constant name.
 */
package com.pritabex.app.data.clipboard

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
enum class ContactClipboardLocalSettlement {
    @SerializedName("Received") Received,
    @SerializedName("NotReceived") NotReceived
}
