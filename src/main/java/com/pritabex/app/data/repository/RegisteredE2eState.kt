/*
 * Records a manual transfer end-to-end state with its at value, and toString labels it Registered.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ManualTransferE2eState

data class RegisteredE2eState(
    val state: ManualTransferE2eState,
    val at: Long
) {
    override fun toString() = "Registered(state=$state, at=$at)"
}
