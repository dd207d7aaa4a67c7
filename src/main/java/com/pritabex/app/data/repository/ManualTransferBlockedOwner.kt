/*
 * Pairs a blocked owner scope with its optional generation string.
 */
package com.pritabex.app.data.repository

data class ManualTransferBlockedOwner(val ownerScope: String, val generation: String?)
