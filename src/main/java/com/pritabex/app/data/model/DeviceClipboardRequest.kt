/*
 * Carries an on/off flag and an optional expected update time, which is null unless given.
 */
package com.pritabex.app.data.model

data class DeviceClipboardRequest(
    val enabled: Boolean,
    val expectedUpdatedMs: Long? = null,
)
