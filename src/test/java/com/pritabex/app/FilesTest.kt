package com.pritabex.app

import androidx.lifecycle.ViewModelProvider
import app.clipboard.CryptoHelpers
import app.ui.files.FilesViewModel
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import java.security.KeyPair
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
import stubserver.StubMail
import stubserver.StubServer

/**
 * Files (issue 11), from the app's start against the in-process stub. The account's other device
 * (a tablet) is played by plain HTTP with its own EC key.
 */
@RunWith(RobolectricTestRunner::class)
class FilesTest {
    private val http = OkHttpClient()

    private fun call(stub: StubServer, method: String, path: String, body: Any?, token: String?): okhttp3.Response {
        val req = Request.Builder().url(stub.baseUrl() + "/" + path)
            .method(method, body?.let { Gson().toJson(it).toRequestBody("application/json".toMediaType()) })
        token?.let { req.header("Authorization", "Bearer $it") }
        return http.newCall(req.build()).execute()
    }

    private fun json(stub: StubServer, method: String, path: String, body: Any?, token: String? = null): JsonObject =
        call(stub, method, path, body, token).use { r ->
            val text = r.body!!.string()
            assertTrue("$path: ${r.code} $text", r.isSuccessful)
            Gson().fromJson(text, JsonObject::class.java)
        }

    /** Another install of [email], registered straight at the stub with its own EC key; returns its token. */
    private fun otherDevice(stub: StubServer, email: String, deviceId: String, key: KeyPair): String {
        val pub = Base64.getEncoder().encodeToString(key.public.encoded)
        json(stub, "POST", "auth/email/start", mapOf("email" to email))
        val other = json(stub, "POST", "auth/email/verify", mapOf("email" to email, "code" to StubMail.emailCode(stub, email),
            "device" to mapOf("deviceId" to deviceId, "deviceName" to "Tablet", "platform" to "android",
                "publicKey" to pub, "e2ePublicKey" to pub)))
        val token = other["accessToken"].asString
        json(stub, "POST", "me/device-e2e-key", mapOf("e2ePublicKey" to pub, "clipboardE2eSupported" to true), token)
        return token
    }

    @Test
    fun setUpFileSharingAsksTheKeyHolder() {
        val stub = StubSession.start()
        try {
            val email = "filesetup@example.com"
            val tabletKey = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            val tabletToken = otherDevice(stub, email, "tablet000000000000000000000000b2", tabletKey)
            // The tablet, the account's first device, holds the account's file keys and publishes their key set.
            val account = json(stub, "GET", "me/quota", null, tabletToken)["userId"].asString
            val gen = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            val keys = ContactClipboardPublicKeySet.create(CryptoHelpers.normalizeOrigin(stub.baseUrl()), account,
                java.util.UUID.randomUUID().toString(), gen.generateKeyPair(), gen.generateKeyPair())
            val url = Base64.getUrlEncoder().withoutPadding()
            json(stub, "PUT", "contact-clipboard/v1/me/keyset", mapOf("relayDomain" to keys.relayDomain, "participantId" to account,
                "keySetId" to keys.keySetId, "receivePublicKey" to url.encodeToString(keys.receivePublicKey),
                "signingPublicKey" to url.encodeToString(keys.signingPublicKey), "selfSignature" to url.encodeToString(keys.selfSignature)), tabletToken)

            // This phone signs in and sets up file sharing from the Files screen.
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val signIn = StubSession.signIn(activity, stub, email)
            val phone = signIn.tokenStore.getDeviceId()!!
            val vm = ViewModelProvider(activity)[FilesViewModel::class.java]
            fun asked() = json(stub, "GET", "me/device-join-requests", null, tabletToken)["requests"].asJsonArray
            StubSession.waitFor("join request: ${vm.message.value}", 30_000) {
                // The setup waits while the first refresh holds the files screen; it is tapped again then.
                if (asked().size() == 0 && !vm.isRefreshing.value) vm.checkSetup()
                asked().size() > 0
            }
            // The key holder sees this phone asking, with this phone's device key to seal the keys to.
            val request = asked().single().asJsonObject
            assertEquals(phone, request["joiningDeviceId"].asString)
            val phoneKey = json(stub, "GET", "me/devices", null, tabletToken)["devices"].asJsonArray
                .single { it.asJsonObject["deviceId"].asString == phone }.asJsonObject["e2ePublicKey"].asString
            assertEquals(phoneKey, request["joiningE2ePublicKey"].asString)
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
