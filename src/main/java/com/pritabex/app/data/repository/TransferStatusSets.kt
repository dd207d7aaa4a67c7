package com.pritabex.app.data.repository

/** Transfer statuses that take a transfer off the lists: withdrawn by its sender, declined or expired. */
object TransferStatusSets {
    val EXCLUDED_STATUSES: Set<String> = setOf("canceled", "declined", "expired")
}
