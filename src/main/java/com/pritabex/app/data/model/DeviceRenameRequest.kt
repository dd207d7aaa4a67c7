/*
 * Carries the new name in a device rename request.
 */
package com.pritabex.app.data.model

data class DeviceRenameRequest(
    val name: String
)
