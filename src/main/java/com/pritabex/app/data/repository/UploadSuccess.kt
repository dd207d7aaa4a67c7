package com.pritabex.app.data.repository

/** An upload into a shared folder that succeeded; [path] is the entry's relative path. */
data class UploadSuccess(val path: String) : ReceiveCallback
