/*
 * Wraps a loaded ClipboardE2ePolicyResponse as a ClipboardE2ePolicyResult that prints as
 * Ready(policy=...).
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ClipboardE2ePolicyResponse

/** Loaded clipboard E2E policy. */
data class ClipboardPolicyReady(val policy: ClipboardE2ePolicyResponse) : ClipboardE2ePolicyResult {
    override fun toString(): String = "Ready(policy=$policy)"
}
