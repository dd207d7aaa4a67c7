package com.pritabex.app.data.model

/** Клиент → backend: запрос просмотра. */
data class BrowseRequestBody(
    val folderId: String,
    /** Путь внутри папки. */
    val path: String,
    val kind: String,
    val scope: String? = null,
)
