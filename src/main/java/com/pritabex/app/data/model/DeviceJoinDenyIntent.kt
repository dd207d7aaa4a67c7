/*
 * Holds the reason given when refusing a device join.
 */
package com.pritabex.app.data.model

data class DeviceJoinDenyIntent(
    val reason: String
) {
    companion object {
        /**
         * Shared preset whose reason is code_mismatch.
         */
        val CodeMismatch = DeviceJoinDenyIntent(reason = "code_mismatch")
    }
}
