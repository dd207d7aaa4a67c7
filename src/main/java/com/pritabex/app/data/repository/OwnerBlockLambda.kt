/*
 * Reads or sets the blocked-owner marker in the recovery's owner preferences, chosen by kind. Kind
 * 0 returns the owner and stored generation only when the derived key equals both the active and
 * blocked owner, else null. Any other kind schedules session cleanup and quarantines all transfers
 * first, then records the scope as blocked.
 */
package com.pritabex.app.data.repository

import app.clipboard3.AuthSessionSnapshot
import java.util.UUID

class OwnerBlockLambda(
    private val owner: ManualTransferRecovery,
    private val ownerKey: AuthSessionSnapshot,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> {
            val q = ManualTransferRecovery.computeOwnerKey(ownerKey)
            if (q != null && owner.ownerPrefs.getString("active-owner", null) ==
                q && owner.ownerPrefs.getString("blocked-owner", null) == q
            ) {
                ManualTransferBlockedOwner(q, owner.ownerPrefs.getString("blocked-owner-generation", null))
            } else {
                null
            }
        }
        else -> {
            // Falls back to the active owner when no key can be derived.
            val scope = ManualTransferRecovery.computeOwnerKey(ownerKey) ?: owner.ownerPrefs.getString("active-owner", null)
            owner.scheduleSessionCleanup(owner.context)
            ManualTransferRecovery.quarantineAllForSessionExit(owner)
            scope?.let { result ->
                val editor = owner.ownerPrefs.edit()
                // Each block stores a fresh random generation. commit writes synchronously and
                // returns false on failure, which makes check throw. With no scope nothing is
                // written, yet true is returned.
                val cleared = editor
                    .putString("blocked-owner", result)
                    .putString("blocked-owner-generation", UUID.randomUUID().toString())
                    .commit()
                check(cleared)
            }
            true
        }
    }

}
