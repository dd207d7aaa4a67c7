/*
 * Keeps one AES-256 key in the Android keystore for GCM encryption and decryption of protected
 * clips. The key is created on first request and reused afterward, and it is generated with user
 * authentication required.
 */
package app.clipboard3

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import app.analytics.posthog.KeyGenSpecCompat
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

internal object ProtectedClipKeys {
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val PROTECTED_CLIP_KEY_ALIAS = "pritabex_protected_clips"

    fun getOrCreateProtectedClipKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(PROTECTED_CLIP_KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val builder = KeyGenParameterSpec.Builder(
            PROTECTED_CLIP_KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
        // From Android 11, authentication settings come from KeyGenSpecCompat. Older versions use
        // a 120-second validity window after the user authenticates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            KeyGenSpecCompat.configureSdk30(builder)
        } else {
            @Suppress("DEPRECATION")
            builder.setUserAuthenticationValidityDurationSeconds(120)
        }
        val spec = builder.build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE).run {
            init(spec)
            generateKey()
        }
    }

    fun deleteProtectedClipKey() {
        // Failures while loading the keystore or deleting the entry are swallowed, so this never
        // throws.
        runCatching {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            keyStore.deleteEntry(PROTECTED_CLIP_KEY_ALIAS)
        }
    }
}
