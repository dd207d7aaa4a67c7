package pairing

import app.clipboard.ManualTransferCrypto
import com.pritabex.app.data.clipboard.ManualTransferE2eRegistration

/**
 * Hex digest that pins one device certificate and account capability pair, signatures included.
 */
internal fun pairSigningDigest(pair: ManualTransferE2eRegistration): String =
    ManualTransferCrypto.toHex(
        ManualTransferCrypto.sha256(
            ManualTransferCrypto.labeledFields(
                "pair-digest",
                ManualTransferCrypto.fieldBytes(pair.device.signingBytes()),
                ManualTransferCrypto.fieldBytes(ManualTransferCrypto.decodeBase64Fixed(64, pair.device.signature)),
                ManualTransferCrypto.fieldBytes(pair.account.signingBytes()),
                ManualTransferCrypto.fieldBytes(ManualTransferCrypto.decodeBase64Fixed(64, pair.account.signature)),
            ),
        ),
    )
