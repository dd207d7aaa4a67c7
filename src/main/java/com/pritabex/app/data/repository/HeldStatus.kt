package com.pritabex.app.data.repository

/**
 * Status holding the CredentialMigrationError that put the item on hold.
 */
data class Held(
    val reason: CredentialMigrationError
) : BottomNavigationItemsContent
