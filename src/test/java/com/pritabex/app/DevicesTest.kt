package com.pritabex.app

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import app.auth.JoinViewModel
import app.ui.devices.DevicesViewModel
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.foldpair.app.R
import com.pritabex.app.StubSession.tap
import com.pritabex.app.StubSession.tapTag
import com.pritabex.app.StubSession.texts
import com.pritabex.app.StubSession.waitText
import stubserver.StubMail
import stubserver.StubServer

/**
 * Devices, from the app's start against the in-process stub: signed in, the Devices view
 * model lists this device and a second one of the same account (registered straight against the
 * stub, as another install) into cached_devices; renaming this device, turning its clipboard off
 * and revoking the other device stick on the server and in the list, and the revoked one is refused.
 * The other jobs: a device added by the app's link, join requests the app approves and denies, the
 * app joining as a new device that the first one approves, and the app signed out once removed.
 */
@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    @Test
    fun listRenameAndRevoke() {
        val stub = StubSession.start()
        try {
            val activity = StubSession.launch()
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
            assertEquals("Renamed phone", vm.deviceRepository.tokenStore.deviceName)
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

    @Test
    fun addDeviceByLink() {
        val stub = StubSession.start()
        try {
            val activity = StubSession.launch()
            StubSession.signIn(activity, stub, "adder@example.com")
            val vm = ViewModelProvider(activity)[DevicesViewModel::class.java]
            vm.addDevice()
            val link = waitFor { vm.actionResultState.value }
            assertTrue(link.authUrl, link.authUrl.startsWith("pritabex://auth?authId=${link.authId}&s=${link.secret}"))
            // The new device signs in with the link (it carries no email code).
            val joined = post(stub.baseUrl(), "auth/email/verify",
                """{"authId":"${link.authId}","secret":"${link.secret}","device":{"deviceId":"linkeddevice0001","deviceName":"Linked laptop","platform":"android"}}""")
            vm.refresh()
            val listed = waitFor { vm.networkState.value.takeIf { it.size == 2 } }
            assertEquals("Linked laptop", listed.single { !it.isCurrentDevice }.deviceName)
            val seen = get(stub.baseUrl(), "me/devices", joined.get("accessToken").asString).getAsJsonArray("devices")
            assertEquals(listed.map { it.deviceId }.toSet(), seen.map { it.asJsonObject["deviceId"].asString }.toSet())
        } finally {
            stub.stop()
        }
    }

    @Test
    fun approveOneJoinRequestDenyAnother() {
        val stub = StubSession.start()
        try {
            val activity = StubSession.launch()
            StubSession.signIn(activity, stub, "approver@example.com")
            val vm = ViewModelProvider(activity)[DevicesViewModel::class.java]
            val token = vm.deviceRepository.tokenStore.currentSession().deviceKey!!
            // Two new devices open account invites of this account and wait for a decision.
            val asked = listOf("Joining tablet", "Unknown phone").associateWith { name ->
                val invite = post(stub.baseUrl(), "invites/create", """{"scope":"account"}""", token)
                val secret = invite["joinUrl"].asString.substringAfter("#secret=").substringBefore('&')
                post(stub.baseUrl(), "invites/consume",
                    """{"inviteId":"${invite["inviteId"].asString}","secret":"$secret","expectScope":"account","deviceId":"${name.replace(" ", "")}01","deviceName":"$name"}""")
            }
            // The Devices tab opens the first request's review; Allow, then the next one's Deny.
            tap("Devices tab") { activity.getString(R.string.nav_devices) in it.texts }
            waitText("Joining tablet · android")
            tapTag("devices_join_allow")
            waitText("Joining tablet allowed")
            tapTag("devices_join_deny")
            waitText("Unknown phone denied")

            fun poll(name: String) = asked.getValue(name).let {
                get(stub.baseUrl(), "device-join-requests/${it["joinRequestId"].asString}?pollToken=${it["pollToken"].asString}", null)
            }
            val approved = poll("Joining tablet")
            assertEquals("approved", approved["status"].asString)
            assertEquals("denied", poll("Unknown phone")["status"].asString)
            // Both list each other; the denied device is on neither list.
            val listed = waitFor { vm.networkState.value.takeIf { it.size == 2 } }
            val seen = get(stub.baseUrl(), "me/devices", approved.getAsJsonObject("device")["accessToken"].asString)
                .getAsJsonArray("devices").map { it.asJsonObject["deviceName"].asString }
            assertEquals(listed.map { it.deviceName }.toSet(), seen.toSet())
            assertTrue(seen.toString(), "Joining tablet" in seen && "Unknown phone" !in seen)
            waitFor { true.takeIf { vm.pendingRequestsState.value.isEmpty() } }
        } finally {
            stub.stop()
        }
    }

    @Test
    fun removedDeviceIsSignedOut() {
        val stub = StubSession.start()
        try {
            val activity = StubSession.launch()
            val email = "removed@example.com"
            val signIn = StubSession.signIn(activity, stub, email)
            val mine = signIn.tokenStore.getDeviceId()!!
            post(stub.baseUrl(), "auth/email/start", """{"email":"$email"}""")
            val other = post(stub.baseUrl(), "auth/email/verify",
                """{"email":"$email","code":"${StubMail.emailCode(stub, email)}","device":{"deviceId":"otherdevice0002","deviceName":"Other phone","platform":"android"}}""")
            // The other device removes this one.
            post(stub.baseUrl(), "devices/$mine/revoke", """{"reason":"lost_or_stolen"}""", other.get("accessToken").asString)
            val vm = ViewModelProvider(activity)[DevicesViewModel::class.java]
            vm.refresh()
            // The app's next call is refused with device_revoked, the refresh too: its session ends.
            waitFor { true.takeIf { signIn.tokenStore.currentIdentity() == null } }
            assertEquals(null, signIn.tokenStore.currentSession().deviceKey)
            val texts = AppStartTest.settle(activity.window.decorView)
            assertTrue(texts.toString(), "Signin title" in texts)
        } finally {
            stub.stop()
        }
    }

    @Test
    fun joinAsNewDeviceApprovedByFirst() {
        val stub = StubSession.start()
        try {
            val (token, activity, vm) = openInviteFromFirstDevice(stub, "joiner@example.com", "firstdevice00001")
            val request = waitFor { get(stub.baseUrl(), "me/device-join-requests", token).getAsJsonArray("requests").singleOrNull() }
            post(stub.baseUrl(), "device-join-requests/${request.asJsonObject["joinRequestId"].asString}/approve", "{}", token)

            // The app's next poll (its 3 s wait run on the main looper's clock) sees the approval
            // and saves the session of the new device.
            val joinedId = request.asJsonObject["joiningDeviceId"].asString
            waitFor {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
                vm.tokenStore.getDeviceId()?.takeIf { it == joinedId && vm.tokenStore.currentIdentity() != null }
            }
            val devices = ViewModelProvider(activity)[DevicesViewModel::class.java]
            devices.refresh()
            val listed = waitFor { devices.networkState.value.takeIf { it.size == 2 } }
            assertEquals(setOf("firstdevice00001", joinedId), listed.map { it.deviceId }.toSet())
            val seen = get(stub.baseUrl(), "me/devices", token).getAsJsonArray("devices")
            assertEquals(setOf("firstdevice00001", joinedId), seen.map { it.asJsonObject["deviceId"].asString }.toSet())
        } finally {
            stub.stop()
        }
    }

    @Test
    fun joinCancelledWhileWaiting() {
        val stub = StubSession.start()
        try {
            val (token, activity, vm) = openInviteFromFirstDevice(stub, "canceller@example.com", "firstdevice00002")
            waitFor { get(stub.baseUrl(), "me/device-join-requests", token).getAsJsonArray("requests").singleOrNull() }
            // The app stops waiting: the request is cancelled on the server and nothing is left to approve.
            vm.cancelPendingDeviceLink()
            assertEquals(false, vm.uiState.value.waitingForDeviceApproval)
            assertEquals(null, vm.tokenStore.pendingDeviceLink)
            waitFor { true.takeIf { get(stub.baseUrl(), "me/device-join-requests", token).getAsJsonArray("requests").isEmpty } }
            assertEquals(null, vm.tokenStore.currentIdentity())
        } finally {
            stub.stop()
        }
    }

    /**
     * The account's first device, straight against the stub, makes an account invite; the app,
     * signed out, opens its link and waits for approval.
     */
    private fun openInviteFromFirstDevice(stub: StubServer, email: String, firstId: String): Triple<String, MainActivity, JoinViewModel> {
        post(stub.baseUrl(), "auth/email/start", """{"email":"$email"}""")
        val first = post(stub.baseUrl(), "auth/email/verify",
            """{"email":"$email","code":"${StubMail.emailCode(stub, email)}","device":{"deviceId":"$firstId","deviceName":"First phone","platform":"android"}}""")
        val token = first.get("accessToken").asString
        val invite = post(stub.baseUrl(), "invites/create", """{"scope":"account"}""", token)
        val activity = StubSession.launch()
        val vm = ViewModelProvider(activity)[JoinViewModel::class.java]
        vm.openInviteLink(invite["joinUrl"].asString)
        waitFor { vm.uiState.value.takeIf { it.waitingForDeviceApproval || it.error != null } }
        assertEquals(null, vm.uiState.value.error)
        return Triple(token, activity, vm)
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

    private fun post(base: String, path: String, body: String, token: String? = null): JsonObject =
        connect(base, path, token, body).let { Gson().fromJson(it.inputStream.bufferedReader().readText(), JsonObject::class.java) }

    private fun get(base: String, path: String, token: String?): JsonObject =
        connect(base, path, token, null).let { Gson().fromJson(it.inputStream.bufferedReader().readText(), JsonObject::class.java) }

    @After fun endActivities() = StubSession.endActivities()

    companion object {
        @JvmStatic
        @org.junit.BeforeClass
        fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}
