package app.clipboard2

import app.clipboard3.ClipboardSessionIdentity

class StartScanLambda(
    private val variant: Int,
    private val host: ClipboardSyncer,
    private val owner: ClipboardSessionIdentity,
) {
    suspend operator fun invoke(): Any? {
        val expected = this.owner
        // DeviceScanLambda checks the session against owner, so a mismatch throws here instead of
        // syncing.
        val result = this.host.tokenStore.runWithIdentity { session ->
            DeviceScanLambda(this.variant, expected, this.host)(session)
        }
        // Variant 0 completes with Unit; the others pass the session result through.
        return if (this.variant == 0) Unit else result
    }
}
