/*
 * Carries two boolean policy flags and an integer key version.
 */
package com.pritabex.app.data.model

data class ClipboardE2ePolicyResponse(
    val clipboardE2eEnabled: Boolean,
    val allDevicesSupport: Boolean,
    val keyVersion: Int
)
