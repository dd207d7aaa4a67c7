package app.support

import app.clipboard.ManualTransferCrypto
import com.pritabex.app.data.clipboard.ManualTransferAccountCapability

object CompatUtils {
    /**
     * Hex digest that pins one account capability, signature included.
     */
    internal fun accountSigningDigest(capability: ManualTransferAccountCapability): String =
        ManualTransferCrypto.toHex(
            ManualTransferCrypto.sha256(
                ManualTransferCrypto.labeledFields(
                    "account-digest",
                    ManualTransferCrypto.fieldBytes(capability.signingBytes()),
                    ManualTransferCrypto.fieldBytes(ManualTransferCrypto.decodeBase64Fixed(64, capability.signature)),
                ),
            ),
        )
}
