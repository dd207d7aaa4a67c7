/*
 * An IO failure that carries a reason code, a retry flag and an optional HTTP status.
 */
package com.pritabex.app.data.repository

import java.io.IOException

/**
 * The message is the guidance followed by a tag, for example "Try later [busy; HTTP 503]", or just
 * "[busy]" when there is no status.
 */
class RepositoryException(val reasonCode: String, val retryable: Boolean, guidance: String, val httpStatusCode: Int?) : IOException("$guidance [$reasonCode${httpStatusCode?.let { "; HTTP $it" }.orEmpty()}]") {
    constructor(reasonCode: String, guidance: String, retryable: Boolean) : this(reasonCode, retryable, guidance, null)
}
