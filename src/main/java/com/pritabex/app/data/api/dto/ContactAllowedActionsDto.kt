package com.pritabex.app.data.api.dto

/**
 * What the server allows this account to do with its contacts; a missing flag counts as false.
 */
data class ContactAllowedActionsDto(
    val canCreateInvitation: Boolean? = null,
    val canRemoveContact: Boolean? = null,
    val canRenameContact: Boolean? = null,
    val canShareFolder: Boolean? = null
)
