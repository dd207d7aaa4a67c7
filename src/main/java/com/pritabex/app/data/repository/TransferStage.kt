package com.pritabex.app.data.repository

/** The phase a file send was in when it failed; it decides how the failure is classified. */
enum class TransferStage {
    Source,
    Staging,
    ForegroundService,
    Upload,
}
