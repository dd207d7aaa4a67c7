package stubserver

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import app.auth.SignInViewModel
import app.ui.clipboard.ClipboardViewModel
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pritabex.app.FakeAndroidKeyStore
import com.pritabex.app.MainActivity
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Own-device clipboard (issue 7), first step: signed in from the app's start, with a second device of
 * the account registered at the stub with its own EC key, ClipboardViewModel.sendText opens the
 * recipient picker listing that device (refreshed from me/devices, clipboard E2E ready).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OwnClipboardPublishTest {
    private val http = OkHttpClient()

    private fun call(stub: StubServer, method: String, path: String, body: Any?, token: String? = null): JsonObject {
        val req = Request.Builder().url(stub.baseUrl() + "/" + path)
            .method(method, body?.let { Gson().toJson(it).toRequestBody("application/json".toMediaType()) })
        token?.let { req.header("Authorization", "Bearer $it") }
        http.newCall(req.build()).execute().use { r ->
            val text = r.body!!.string()
            assertTrue("$path: ${r.code} $text", r.isSuccessful)
            return Gson().fromJson(text, JsonObject::class.java)
        }
    }

    private fun code(stub: StubServer, email: String): String =
        synchronized(stub.store) { stub.store.emailAuths.values.first { it.email == email }.code }

    private fun waitFor(what: String, check: () -> Boolean) {
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(100)
        }
        throw AssertionError("timed out: $what")
    }

    @Test
    fun sendTextOffersOtherOwnDevice() {
        val stub = StubServer.start(0)
        try {
            val email = "clip@example.com"
            // Another install of the account: its own EC key, published as DeviceKeyStore's would be.
            val gen = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            val otherKey = Base64.getEncoder().encodeToString(gen.generateKeyPair().public.encoded)
            call(stub, "POST", "auth/email/start", mapOf("email" to email))
            val other = call(stub, "POST", "auth/email/verify", mapOf("email" to email, "code" to code(stub, email),
                "device" to mapOf("deviceId" to "laptop0000000000000000000000000a", "deviceName" to "Laptop",
                    "platform" to "windows", "publicKey" to otherKey, "e2ePublicKey" to otherKey)))
            val otherToken = other["accessToken"].asString
            call(stub, "POST", "me/device-e2e-key", mapOf("e2ePublicKey" to otherKey, "clipboardE2eSupported" to true), otherToken)

            // This phone: the app from its start, signed in by email code on the stub's URL.
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val signIn = ViewModelProvider(activity)[SignInViewModel::class.java]
            signIn.serverLink = stub.baseUrl()
            signIn.updateEmail(email)
            signIn.sendSignInLink(false)
            waitFor("code sent") { synchronized(stub.store) { stub.store.emailAuths.values.any { it.email == email } } }
            signIn.updateCode(code(stub, email))
            signIn.submitCode(false)
            waitFor("signed in: ${signIn.uiState.value.error}") { synchronized(stub.store) { stub.store.devices.size == 2 } && !signIn.isSubmitting.value }
            assertEquals(null, signIn.uiState.value.error)

            val clipboard = ViewModelProvider(activity)[ClipboardViewModel::class.java]
            clipboard.sendText("hello from the phone")
            waitFor("picker: ${clipboard.uiState.value.error}") { clipboard.uiState.value.recipientPickerOpen }
            val laptop = "laptop0000000000000000000000000a"
            assertEquals(listOf(laptop), clipboard.uiState.value.recipientDevices.map { it.deviceId })
        } finally {
            stub.stop()
        }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}
