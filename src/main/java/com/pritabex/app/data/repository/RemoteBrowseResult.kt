package com.pritabex.app.data.repository

/** What a remote-browse request returned: the value asked for, or the message and reason code of its failure. */
sealed class RemoteBrowseResult<out T>

data class RemoteBrowseSuccess<out T>(val value: T) : RemoteBrowseResult<T>()

data class RemoteBrowseFailure(val message: String, val code: String?) : RemoteBrowseResult<Nothing>()
