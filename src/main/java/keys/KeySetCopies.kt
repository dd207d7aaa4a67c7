package keys

import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet

/**
 * A copy of the key set whose byte arrays are not shared with the original.
 */
fun copyKeySet(keySet: ContactClipboardPublicKeySet): ContactClipboardPublicKeySet =
    keySet.copy(
        receivePublicKey = keySet.receivePublicKey.copyOf(),
        signingPublicKey = keySet.signingPublicKey.copyOf(),
        selfSignature = keySet.selfSignature.copyOf(),
    )
