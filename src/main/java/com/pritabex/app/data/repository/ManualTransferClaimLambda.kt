/*
 * Claims a received manual transfer: it loads the inbox state for the transfer, checks that its
 * admission matches the incoming envelope, marks it accepted and returns a claim receipt.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ManualTransferKeyEnvelope
import app.clipboard.ManualTransferCrypto

class ManualTransferClaimLambda(
    private val ns: ManualTransferE2eRepository,
    private val account: Scope,
    private val transferId: String,
    private val envelope: ManualTransferKeyEnvelope
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        val stateFile = ns.stateFile(account, "inbox", transferId)
        val item = ns.readLocalState(
            stateFile,
            ManualTransferE2eRepository.Received::class.java
        ) as ManualTransferE2eRepository.Received
        // A transfer id may only be claimed again with the same admission.
        ManualTransferCrypto.require(
            "manual_e2e_transfer_id_reused",
            item.envelope.admission.digest() == envelope.admission.digest()
        )
        // The state is saved as accepted before the receipt is created, so a failing receipt still
        // leaves the claim recorded.
        ns.writeJsonAtomically(stateFile, item.copy(accepted = true))
        return ns.createReceipt(account, item, "claim")
    }
}
