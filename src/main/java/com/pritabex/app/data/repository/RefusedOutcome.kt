package com.pritabex.app.data.repository

/** An upload into a shared folder that was refused, with the HTTP status when there was one. */
data class RefusedOutcome(val reason: FolderFailureReason, val status: Int?) : ReceiveCallback
