/*
 * Rejects a key epoch that is zero, negative or older than the one last stored for the root's
 * participant and key-set hash. It then saves any newer epoch to a local state file.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ManualTransferRoot
import app.clipboard.ManualTransferCrypto

internal class EpochRollbackCheck(
    private val store: ManualTransferE2eRepository,
    private val baseDir: Scope,
    private val root: ManualTransferRoot
) {
    fun run() {
        val rootPropertyKeyValue = root.participantId + ":" + root.keySetHash
        val file = store.stateFile(baseDir, "epochs", rootPropertyKeyValue)
        // With no stored file the baseline is 0, so the first epoch must be at least 1.
        val current = if (file.isFile) {
            (store.readLocalState(
                file = file,
                type = ManualTransferE2eRepository.Epoch::class.java
            ) as ManualTransferE2eRepository.Epoch).value
        } else {
            0L
        }
        val crypto = ManualTransferCrypto
        val message = root.epoch
        // The epoch must be positive and not behind the last one stored
        val requireCondition = !(message < current || message <= 0L)
        crypto.require("manual_e2e_key_epoch_rollback", requireCondition)
        if (root.epoch > current) {
            store.writeJsonAtomically(file, ManualTransferE2eRepository.Epoch(value = root.epoch))
        }
    }
}
