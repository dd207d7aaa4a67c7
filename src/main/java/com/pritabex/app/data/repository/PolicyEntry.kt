/*
 * Pairs a device identity with the clipboard end-to-end policy fetched for it and the fetch time
 * in milliseconds.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ClipboardE2ePolicyResponse
import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity

data class PolicyEntry(val identity: DeviceIdentity, val policy: ClipboardE2ePolicyResponse, val fetchedAtMs: Long) {
    override fun toString(): String = "Entry(identity=$identity, policy=$policy, fetchedAtMs=$fetchedAtMs)"
}
