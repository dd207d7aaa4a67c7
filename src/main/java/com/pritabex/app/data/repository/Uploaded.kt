package com.pritabex.app.data.repository

/**
 * An upload result (ReceiveCallback) that carries a relative path and nothing else.
 */
data class Uploaded(val relativePath: String) : ReceiveCallback
