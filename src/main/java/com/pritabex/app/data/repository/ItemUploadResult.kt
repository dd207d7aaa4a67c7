package com.pritabex.app.data.repository

/** How uploading one outbox item ended. */
enum class ItemUploadResult {
    Success,
    Retry,
    Terminal,
    AuthInvalid,
}
