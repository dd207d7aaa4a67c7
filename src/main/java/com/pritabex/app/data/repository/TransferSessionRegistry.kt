/*
 * Tracks the state of each transfer and runs transfer work only when the session's identity and
 * owner scope are current at the start. withTransfer marks the transfer Active, runs the block,
 * then releases the identity and drops the entry whether or not the block throws. tryBeginCommit
 * and isCancelRequested read and change the same map.
 */
package com.pritabex.app.data.repository

import app.clipboard3.SessionStore
import java.util.LinkedHashMap

class TransferSessionRegistry(
    val tokenStore: SessionStore,
    val localStore: ManualTransferRecovery,
) {

    // Transfer states by transfer id; every access holds the map's lock.
    val transfers = LinkedHashMap<String, TransferState>()

    suspend fun <T> withTransfer(
        session: ManualTransferSession,
        block: suspend () -> T,
    ): T? {
        return localStore.runIfOwner(session.ownerScope) {
            // A stale identity or owner scope skips the block entirely, and nothing is marked,
            // released or removed.
            if (!matches(session)) return@runIfOwner null
            try {
                // Overwrites any earlier state for this id, including Committing or
                // CancelRequested.
                markActive(session.transferId)
                block()
            } finally {
                // The nested finally makes the entry's removal happen even if releasing the
                // identity throws.
                try {
                    release(session)
                } finally {
                    remove(session.transferId)
                }
            }
        }
    }

    /**
     * Checks and sets under one lock, so only one caller can win. Example: Active returns true and
     * becomes Committing. A second call then sees Committing and returns false, as does a call for
     * an unknown id.
     */
    fun tryBeginCommit(transferId: String): Boolean {
        return synchronized(transfers) {
            val states = transfers
            if (states[transferId] != TransferState.Active) {
                false
            } else {
                states[transferId] = TransferState.Committing
                true
            }
        }
    }

    fun markActive(transferId: String) {
        synchronized(transfers) {
            transfers[transferId] = TransferState.Active
        }
    }

    fun remove(transferId: String) {
        synchronized(transfers) {
            transfers.remove(transferId)
        }
    }

    fun release(session: ManualTransferSession) {
        tokenStore.requireIdentity(session.identity)
    }

    fun isCancelRequested(transferId: String): Boolean =
        synchronized(transfers) {
            transfers[transferId] == TransferState.CancelRequested
        }

    fun matches(session: ManualTransferSession): Boolean {
        return tokenStore.isCurrentIdentity(session.identity) && localStore.currentOwnerKey() == session.ownerScope
    }
}

/** Where one registered transfer stands: running, committing its result, or asked to cancel. */
enum class TransferState { Active, Committing, CancelRequested }
