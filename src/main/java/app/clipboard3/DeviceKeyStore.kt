package app.clipboard3

import android.content.Context
import android.content.SharedPreferences
import app.clipboard.CryptoHelpers
import app.clipboard.SecureStoreProvider
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

/**
 * Stores and generates this device's key pair, kept as Base64 strings in preferences.
 */
class DeviceKeyStore(context: Context) {

    private val prefsOpener = SecureStoreProvider(context, 10)
    private val prefs by lazy { prefsOpener() as SharedPreferences }

    companion object {
        private const val KEY_PUBLIC = "device_ec_public"
        private const val KEY_PRIVATE = "device_ec_private"
    }

    /**
     * Returns (Base64Pub, Base64Priv), generating and persisting a new key pair
     * if none is stored yet.
     */
    fun getOrCreateDeviceKeyPair(): Pair<String, String> {
        val existingPub = prefs.getString(KEY_PUBLIC, null)
        val existingPriv = prefs.getString(KEY_PRIVATE, null)
        if (!existingPub.isNullOrBlank() && !existingPriv.isNullOrBlank()) {
            return existingPub to existingPriv
        }

        val keyPair = KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"))
        }.generateKeyPair()

        val pubBase64 = Base64.getEncoder().encodeToString(keyPair.public.encoded)
        val privBase64 = Base64.getEncoder().encodeToString(keyPair.private.encoded)

        prefs.edit()
            .putString(KEY_PUBLIC, pubBase64)
            .putString(KEY_PRIVATE, privBase64)
            .apply()

        return pubBase64 to privBase64
    }

    /**
     * Returns a locally verified (Base64Pub, Base64Priv), or null when no key pair exists
     * or the stored pair fails verification.
     */
    fun loadVerifiedDeviceKeyPair(): Pair<String, String>? {
        val (publicKey, privateKey) = runCatching {
            val existingPub = prefs.getString(KEY_PUBLIC, null) ?: return null
            val existingPriv = prefs.getString(KEY_PRIVATE, null) ?: return null
            existingPub to existingPriv
        }.getOrElse { error ->
            reportWarmFailure("device-key", error)
            throw IllegalStateException("Device key store unavailable", error)
        }

        // The stored pair is handed out only if it still signs and verifies; any failure yields null.
        return runCatching {
            val pubDecoded = Base64.getDecoder().decode(publicKey)
            val publicKeyParsed = CryptoHelpers.parsePublicKey(pubDecoded)
            val privDecoded = Base64.getDecoder().decode(privateKey)
            try {
                val privateKeyParsed = CryptoHelpers.parsePrivateKey(privDecoded)
                val challenge = "sampleapp-existing-device-key-binding-v1"
                    .toByteArray(Charsets.UTF_8)
                val signature = Signature.getInstance("SHA256withECDSA").run {
                    initSign(privateKeyParsed)
                    update(challenge)
                    sign()
                }
                Signature.getInstance("SHA256withECDSA").apply {
                    initVerify(publicKeyParsed)
                    update(challenge)
                    check(verify(signature))
                }
                publicKey to privateKey
            } finally {
                privDecoded.fill(0)
            }
        }.getOrNull()
    }

    /** Returns just the Base64 public key (generating if needed). */
    fun getDevicePublicKey(): String = getOrCreateDeviceKeyPair().first
}
