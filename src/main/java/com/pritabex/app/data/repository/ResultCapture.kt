/*
 * Calls ShareLinkRepository2.resolveShareLinks with a session, link summaries, keys and optional
 * owner copies, and keeps its result in a shared Ref that other code can read.
 */
package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity
import com.pritabex.app.data.model.ShareLinkOwnerCopy
import com.pritabex.app.data.model.ShareLinkSummary
import kotlin.jvm.internal.Ref

/** Runs the share-link resolution and stores its result in [resultRef]. */
private class ResultCapture(
    private val resultRef: Ref.ObjectRef<Any?>,
    private val repository: ShareLinkRepository2,
    private val request: ClipboardSessionIdentity,
    private val items: List<ShareLinkSummary>,
    private val keys: Set<String>,
    private val options: Map<String, ShareLinkOwnerCopy>?,
) {
    /**
     * The callback writes each result it is given into the Ref, and the returned value is stored
     * last once the call returns.
     */
    suspend fun capture() {
        resultRef.element = repository.resolveShareLinks(request, items, keys, options) { result -> resultRef.element = result }
    }
}
