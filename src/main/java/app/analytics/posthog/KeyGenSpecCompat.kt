package app.analytics.posthog

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.annotation.RequiresApi

/** API 30 form of the 120-second user-authentication window set on older releases. */
object KeyGenSpecCompat {
    @RequiresApi(30)
    @JvmStatic
    fun configureSdk30(builder: KeyGenParameterSpec.Builder) {
        builder.setUserAuthenticationParameters(
            120,
            KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL,
        )
    }
}
