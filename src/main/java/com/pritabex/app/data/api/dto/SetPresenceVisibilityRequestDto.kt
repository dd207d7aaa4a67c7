/*
 * Request body carrying one required flag for whether presence is shared.
 */
package com.pritabex.app.data.api.dto

data class SetPresenceVisibilityRequestDto(
    val sharePresence: Boolean,
)
