package com.pritabex.app.data.repository

/**
 * A file approval step that cannot go on; the message is shown to the user as it stands.
 */
class FileApprovalException(message: String, val code: Int) : Exception(message)
