/*
 * Names the applied clipboard event and receiving device; receiverPlatform defaults to android.
 */
package com.pritabex.app.data.model

data class ClipboardAppliedRequest(
    val eventId: Long,
    val receiverPlatform: String = "android",
    val receiverDeviceId: String,
    val contentType: String? = null,
    val appliedFormat: String? = null
)
