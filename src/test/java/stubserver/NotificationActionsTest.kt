package stubserver

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkManager
import app.clipboard2.ChooseTarget
import app.clipboard3.ClipboardSessionIdentity
import app.ui.devices.DevicesViewModel
import com.pritabex.app.FakeAndroidKeyStore
import com.pritabex.app.MainActivity
import com.pritabex.app.PritaBexApp
import com.pritabex.app.StubSession
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.service.NotificationActionReceiver
import com.pritabex.app.service.NotificationActionWorker
import com.pritabex.app.service.NotificationCopyActivity
import com.pritabex.app.service.PasteToPritaBexActivity
import com.pritabex.app.service.ShareReceiverActivity
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.time.Duration
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * What notifications start: NotificationActionReceiver's four actions, and the
 * NotificationCopyActivity, PasteToPritaBexActivity and ShareReceiverActivity the manifest declares, each from the app's start signed in on the stub,
 * with another install of the account played by plain HTTP calls.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationActionsTest {
    private val laptop = "laptop0000000000000000000000000d"

    private fun signedIn(stub: StubServer, email: String): Triple<MainActivity, PritaBexApp, String> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StubSession.signIn(activity, stub, email)
        val token = StubSession.otherDevice(stub, email, laptop)
        return Triple(activity, RuntimeEnvironment.getApplication() as PritaBexApp, token)
    }

    private fun Intent.owner(owner: ClipboardSessionIdentity) = putExtra(NotificationActionReceiver.EXTRA_OWNER_ACCOUNT, owner.accountId)
        .putExtra(NotificationActionReceiver.EXTRA_OWNER_DEVICE, owner.deviceId)
        .putExtra(NotificationActionReceiver.EXTRA_OWNER_RELAY, owner.relayUrl)
        .putExtra(NotificationActionReceiver.EXTRA_OWNER_EPOCH, owner.epoch)

    @Test
    fun receiverActions() {
        val stub = StubSession.start()
        try {
            val (_, app, _) = signedIn(stub, "receiver@example.com")
            val owner = app.tokenStore.getIdentity()!!
            val prefs = app.tokenStore.prefs
            fun receive(action: String, transferId: String) = NotificationActionReceiver().onReceive(app,
                Intent(app, NotificationActionReceiver::class.java).setAction(action)
                    .putExtra(NotificationActionReceiver.EXTRA_TRANSFER_ID, transferId).owner(owner))
            val work = WorkManager.getInstance(app)
            fun queued(name: String) = work.getWorkInfosForUniqueWork(name).get()

            prefs.edit().putBoolean("wifi_only_transfers", true).commit()
            receive(NotificationActionReceiver.ACTION_ALLOW_MOBILE_DATA, "t1")
            assertFalse(prefs.getBoolean("wifi_only_transfers", true))

            receive(NotificationActionReceiver.ACTION_RETRY_TRANSFER, "t2")
            assertEquals(1, queued("notification_action_${owner.epoch}_${NotificationActionReceiver.ACTION_RETRY_TRANSFER}_t2").size)

            prefs.edit().putBoolean("wifi_only_transfers", true).commit()
            receive(NotificationActionReceiver.ACTION_SAVE_FILE, "t3")
            assertEquals(1, queued("notification_action_${owner.epoch}_${NotificationActionReceiver.ACTION_SAVE_FILE}_wifi_t3").size)

            receive(NotificationActionReceiver.ACTION_ALLOW_MOBILE_DATA_AND_SAVE, "t4")
            assertFalse(prefs.getBoolean("wifi_only_transfers", true))
            assertEquals(1, queued("notification_action_${owner.epoch}_${NotificationActionReceiver.ACTION_SAVE_FILE}_any_t4").size)
            println("receiver: action work=${work.getWorkInfosByTag(NotificationActionWorker::class.java.name).get().size}")
        } finally { stub.stop() }
    }

    @Test
    fun notificationCopyActivityCopiesTheClip() {
        val stub = StubSession.start()
        try {
            val (_, app, token) = signedIn(stub, "copy@example.com")
            val clip = StubSession.call(stub, "POST", "clipboard/publish", """{"text":"copied from push","contentType":"text/plain"}""", token)
            val intent = Intent(app, NotificationCopyActivity::class.java)
                .putExtra("event_id", clip["eventId"].asLong).owner(app.tokenStore.getIdentity()!!)
            // The copy needs the window focus a tapped notification's activity has by the time the
            // relay answers: the stub is held until the window has it, as a network's delay would.
            val copy = synchronized(stub.store) {
                Robolectric.buildActivity(NotificationCopyActivity::class.java, intent).setup().windowFocusChanged(true)
            }
            val clipboard = app.getSystemService(ClipboardManager::class.java)!!
            StubSession.waitFor("clip copied") { copy.get().isFinishing }
            assertEquals("copied from push", clipboard.primaryClip?.getItemAt(0)?.text?.toString())
        } finally { stub.stop() }
    }

    @Test
    fun shareReceiverOffersOwnDevices() {
        val stub = StubSession.start()
        try {
            val (activity, app, _) = signedIn(stub, "share@example.com")
            val devices = ViewModelProvider(activity)[DevicesViewModel::class.java]
            // Refreshed until the laptop registered after sign-in is listed (a refresh already
            // running when it registered may answer without it).
            repeat(5) { if (devices.networkState.value.size < 2) { devices.refresh(); runCatching { StubSession.waitFor("devices", 3_000) { devices.networkState.value.size == 2 } } } }
            val share = Intent(Intent.ACTION_SEND).setClass(app, ShareReceiverActivity::class.java)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words")
            val receiver = Robolectric.buildActivity(ShareReceiverActivity::class.java, share).setup().get()
            StubSession.waitFor("targets: ${receiver.uiState}") { receiver.uiState is ChooseTarget }
            val choice = receiver.uiState as ChooseTarget
            println("share: $choice")
            assertEquals(listOf(laptop), choice.targets.map { (it as CachedDevice).deviceId })
            assertEquals(1, choice.imports.size)
            assertTrue(app.packageManager.queryIntentActivities(Intent(Intent.ACTION_SEND).setType("text/plain"), 0)
                .any { it.activityInfo.name == ShareReceiverActivity::class.java.name })
        } finally { stub.stop() }
    }

    @Test
    fun pasteToPritaBexActivitySendsTheClip() {
        val stub = StubSession.start()
        try {
            val (_, app, token) = signedIn(stub, "paste@example.com")
            // The laptop publishes its clipboard key, as DeviceKeyStore's would be.
            val key = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair().public
            StubSession.call(stub, "POST", "me/device-e2e-key", """{"e2ePublicKey":"${Base64.getEncoder().encodeToString(key.encoded)}","clipboardE2eSupported":true}""", token)
            app.tokenStore.prefs.edit().putStringSet("clipboard_recipient_device_ids", setOf(laptop)).commit()
            app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("note", "pasted words"))
            val paste = Robolectric.buildActivity(PasteToPritaBexActivity::class.java).setup().windowFocusChanged(true)
            StubSession.waitFor("published: ${ShadowToast.getTextOfLatestToast()}") { synchronized(stub.store) { stub.store.clipEvents.isNotEmpty() } || paste.get().isFinishing }
            val event = synchronized(stub.store) { stub.store.clipEvents.single() }
            assertTrue(event.encrypted)
            assertEquals(listOf(laptop), event.recipients)
            StubSession.call(stub, "POST", "clipboard/applied", """{"eventId":${event.id},"receiverDeviceId":"$laptop","contentType":"text/plain","appliedFormat":"plain"}""", token)
            StubSession.waitFor("finished") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); paste.get().isFinishing }
            assertEquals("Sent to your devices", ShadowToast.getTextOfLatestToast())
        } finally { stub.stop() }
    }

    companion object {
        @JvmStatic @BeforeClass fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}
