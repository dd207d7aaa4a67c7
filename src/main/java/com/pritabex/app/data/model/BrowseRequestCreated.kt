package com.pritabex.app.data.model

/** Backend → клиент: созданный запрос просмотра. */
data class BrowseRequestCreated(
    val requestId: String,
    val expiresAtUtc: String?,
)
