package com.pritabex.app.data.clipboard

import app.clipboard.ManualTransferCrypto

/**
 * Builds the registration this device sends for the relay's state: the device certificate and the
 * account capability, both issued now and signed with the local key set. The selected
 * manual-v1-lifetime-30d7d-v1 profile gives them 30 days, the plain registration 7 days.
 */
object ManualTransferRegistrations {
    fun create(
        local: ContactClipboardLocalKeySet,
        @Suppress("UNUSED_PARAMETER") ownerUserId: String,
        state: ManualTransferE2eState,
        now: Long,
    ): ManualTransferExtendedRegistration {
        val root = state.root
        val lifetime = if (state.selectedLifetimeProfile == "manual-v1-lifetime-30d7d-v1") 2592000L else 604800L
        val device = ManualTransferDeviceCertificate(
            state.relay,
            root.participantId,
            state.deviceId,
            state.devicePublicKey,
            root.keySetId,
            root.keySetHash,
            root.epoch,
            state.deviceKeyRevision,
            now,
            now + lifetime,
            "",
        )
        val account = ManualTransferAccountCapability(
            state.relay,
            root.participantId,
            root.keySetId,
            root.keySetHash,
            root.epoch,
            now,
            now + lifetime,
            "",
        )
        return ManualTransferExtendedRegistration(
            device.copy(signature = ManualTransferCrypto.toBase64(local.sign(device.signingBytes()))),
            account.copy(signature = ManualTransferCrypto.toBase64(local.sign(account.signingBytes()))),
        )
    }
}
