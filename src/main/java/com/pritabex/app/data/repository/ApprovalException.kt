package com.pritabex.app.data.repository

/** A key or file approval that cannot go on; the message is shown to the user as it is. */
class ApprovalException(message: String, val code: Int = 0) : Exception(message)
