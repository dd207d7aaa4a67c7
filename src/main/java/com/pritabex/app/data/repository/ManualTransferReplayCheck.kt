/*
 * Guards a manual transfer against replay. Both checks find a replay record under "replays" keyed
 * by the context's "senderAccount:operationId", and compare its identity to "operationId:digest"
 * built from this class's own operationId and admission. The sent path writes that record the
 * first time it is missing, while the inbound path only reads it and also requires any existing
 * inbox entry for operationId to carry the same admission digest. A mismatch goes to
 * ManualTransferCrypto.require with the named code.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ManualTransferAdmission
import com.pritabex.app.data.clipboard.ManualTransferContext
import app.clipboard.ManualTransferCrypto

/**
 * Checks the replay record and transfer id reuse of a manual transfer; [resumeLabel] picks the check.
 */
class ManualTransferReplayCheck(
    val store: ManualTransferE2eRepository,
    val root: Scope,
    val context: ManualTransferContext,
    val operationId: String,
    val admission: ManualTransferAdmission,
    val resumeLabel: Int,
) {
    suspend operator fun invoke() {
        when (resumeLabel) {
            // resumeLabel 0 selects the sent check; every other value selects the inbound check.
            0 -> checkSentReplay()
            else -> checkInboundReplay()
        }
    }

    suspend fun checkSentReplay() {
        val replay = store.stateFile(
            root,
            "replays",
            context.senderAccount + ":" + context.operationId
        )

        val digest = operationId + ":" + admission.digest()
        if (replay.isFile) {
            ManualTransferCrypto.require(
                "manual_e2e_operation_replay",
                store.readLocalState(replay, ManualTransferE2eRepository.Replay::class.java).identity == digest
            )
        } else {
            // The first call for this key stores the identity, so a later call with a different
            // admission fails the check above; the record expires at expiresAt plus 30 * 86,400 =
            // 2,592,000.
            store.writeJsonAtomically(
                replay,
                ManualTransferE2eRepository.Replay(
                    digest,
                    context.expiresAt + 30 * 86_400
                )
            )
        }
    }

    suspend fun checkInboundReplay() {
        val replay = store.stateFile(
            root,
            "replays",
            context.senderAccount + ":" + context.operationId
        )

        if (replay.isFile) {
            ManualTransferCrypto.require(
                "manual_e2e_operation_replay",
                store.readLocalState(replay, ManualTransferE2eRepository.Replay::class.java).identity == operationId + ":" +
                        admission.digest()
            )
        }

        // A transfer id already in the inbox must match the current admission digest, so the same
        // id cannot arrive again with a different admission.
        val transfer = store.stateFile(root, "inbox", operationId)
        if (transfer.isFile) {
            ManualTransferCrypto.require(
                "manual_e2e_transfer_id_reused",
                store.readLocalState(
                    transfer, ManualTransferE2eRepository.Received::class.java
                ).envelope.admission.digest() == admission.digest()
            )
        }
    }
}
