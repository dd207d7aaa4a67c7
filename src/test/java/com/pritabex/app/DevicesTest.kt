package com.pritabex.app

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import app.ui.devices.DevicesViewModel
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubMail

/**
 * Devices (issue 13), from the app's start against the in-process stub: signed in, the Devices view
 * model lists this device and a second one of the same account (registered straight against the
 * stub, as another install) into cached_devices; renaming this device, turning its clipboard off
 * and revoking the other device stick on the server and in the list, and the revoked one is refused.
 */
@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    @Test
    fun listRenameAndRevoke() {
        val stub = StubSession.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val email = "devices@example.com"
            StubSession.signIn(activity, stub, email)

            // Another install of the same account, straight against the stub.
            post(stub.baseUrl(), "auth/email/start", """{"email":"$email"}""")
            val other = post(stub.baseUrl(), "auth/email/verify",
                """{"email":"$email","code":"${StubMail.emailCode(stub, email)}","device":{"deviceId":"otherdevice0001","deviceName":"Other tablet","platform":"android"}}""")
            val otherToken = other.get("accessToken").asString

            val vm = ViewModelProvider(activity)[DevicesViewModel::class.java]
            vm.refresh()
            val listed = waitFor { vm.networkState.value.takeIf { it.size == 2 } }
            val mine = listed.single { it.isCurrentDevice }
            assertEquals(setOf(mine.deviceId, "otherdevice0001"), listed.map { it.deviceId }.toSet())
            val dao = vm.deviceRepository.deviceDao
            assertEquals(2, runBlocking { dao.getAllForRefresh() }.size)

            vm.renameDevice(mine, "Renamed phone")
            waitFor { vm.networkState.value.firstOrNull { it.deviceName == "Renamed phone" } }
            assertEquals("Renamed phone", runBlocking { dao.getAllForRefresh() }.single { it.isCurrentDevice }.deviceName)
            val seen = get(stub.baseUrl(), "me/devices", otherToken).getAsJsonArray("devices")
            assertTrue(seen.toString(), seen.any { it.asJsonObject["deviceName"].asString == "Renamed phone" })

            vm.setClipboardEnabled(vm.networkState.value.single { it.isCurrentDevice }, false)
            waitFor { vm.networkState.value.firstOrNull { it.isCurrentDevice && !it.clipboardEnabled } }
            val mineOnServer = get(stub.baseUrl(), "me/devices", otherToken).getAsJsonArray("devices")
                .single { it.asJsonObject["deviceId"].asString == mine.deviceId }.asJsonObject
            assertEquals(false, mineOnServer["clipboardEnabled"].asBoolean)

            vm.revokeDevice(listed.single { !it.isCurrentDevice }, false)
            val message = waitFor { vm.errorMessageState.value }
            println("revoke message: $message")
            assertEquals(listOf(mine.deviceId), vm.networkState.value.map { it.deviceId })
            assertEquals(listOf(mine.deviceId), runBlocking { dao.getAllForRefresh() }.map { it.deviceId })
            val refused = connect(stub.baseUrl(), "me/devices", otherToken, null)
            assertEquals(401, refused.responseCode)
            assertTrue(refused.errorStream.bufferedReader().readText().contains("device_revoked"))
        } finally {
            stub.stop()
        }
    }

    private fun <T> waitFor(rounds: Int = 100, read: () -> T?): T {
        repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idle()
            read()?.let { return it }
            Thread.sleep(100)
        }
        return read() ?: throw AssertionError("timed out")
    }

    private fun connect(base: String, path: String, token: String?, body: String?): HttpURLConnection =
        (URL("$base/$path").openConnection() as HttpURLConnection).apply {
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toByteArray()) }
            }
        }

    private fun post(base: String, path: String, body: String): JsonObject =
        connect(base, path, null, body).let { Gson().fromJson(it.inputStream.bufferedReader().readText(), JsonObject::class.java) }

    private fun get(base: String, path: String, token: String): JsonObject =
        connect(base, path, token, null).let { Gson().fromJson(it.inputStream.bufferedReader().readText(), JsonObject::class.java) }

    companion object {
        @JvmStatic
        @org.junit.BeforeClass
        fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}
