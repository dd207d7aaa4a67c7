package stubserver

import android.Manifest
import android.app.NotificationManager
import android.os.Bundle
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import com.pritabex.app.FakeAndroidKeyStore
import com.pritabex.app.MainActivity
import com.pritabex.app.PritaBexApp
import com.pritabex.app.StubSession
import com.pritabex.app.service.PritaBexMessagingService
import com.pritabex.app.service.VerifiedPushWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import app.text.ClipTextExtractor
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Push: Firebase can't deliver here, so PritaBexMessagingService (built and injected as
 * Android starts it) is handed RemoteMessages made from the data bundle FCM delivers, and a new token.
 */
@RunWith(RobolectricTestRunner::class)
class PushMessagingTest {
    private fun message(type: String, id: String) = RemoteMessage(Bundle().apply {
        putString("google.message_id", "m-$type")
        putString("from", "relay")
        putString("event_type", type)
        putString("event_id", id)
    })

    @Test
    fun dataMessagesPostNotificationsAndQueueVerification() {
        val stub = StubSession.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            StubSession.signIn(activity, stub, "fcm@example.com")
            val app = RuntimeEnvironment.getApplication() as PritaBexApp
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            val service = Robolectric.buildService(PritaBexMessagingService::class.java).create().get()
            val types = listOf("incoming_clip", "incoming_file", "contact_clipboard_offer", "contact_file_offer", "device_added")
            types.forEachIndexed { i, type -> service.onMessageReceived(message(type, "${i + 1}")) }
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            val posted = types.mapIndexed { i, type -> notifications.getNotification(ClipTextExtractor.notificationIdFor(type, "${i + 1}")) }
            println("push: posted=${posted.map { it?.channelId + ":" + it?.extras?.getCharSequence("android.title") }}")
            assertTrue(posted.all { it != null })
            val queued = WorkManager.getInstance(app).getWorkInfosByTag(VerifiedPushWorker::class.java.name).get()
            println("push: verified work=${queued.map { it.state }}")
            assertEquals(2, queued.size)
        } finally { stub.stop() }
    }

    @Test
    fun newTokenIsRegisteredAtTheRelay() {
        val stub = StubSession.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            StubSession.signIn(activity, stub, "token@example.com")
            val app = RuntimeEnvironment.getApplication() as PritaBexApp
            val phone = app.tokenStore.getIdentity()!!.deviceId
            Robolectric.buildService(PritaBexMessagingService::class.java).create().get().onNewToken("fcm-token-1")
            StubSession.waitFor("token registered") { synchronized(stub.store) { stub.store.devices[phone]?.pushToken } == "fcm-token-1" }
        } finally { stub.stop() }
    }

    companion object {
        @JvmStatic @BeforeClass fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}
