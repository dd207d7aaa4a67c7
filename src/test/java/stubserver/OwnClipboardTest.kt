package stubserver

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import app.clipboard3.ClipboardEnvelope
import app.ui.clipboard.ClipboardSendCallback
import app.ui.clipboard.ClipboardViewModel
import app.ui.clipboard.ClipboardActionHandler
import app.ui.clipboard.OwnedClipboardItem
import com.foldpair.app.R
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pritabex.app.AppStartTest
import com.pritabex.app.FakeAndroidKeyStore
import com.pritabex.app.MainActivity
import com.pritabex.app.StubSession
import com.pritabex.app.data.model.ClipboardRecentEvent
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
 * Own-device clipboard, from the app's start against the in-process stub. The phone is the
 * app, signed in by email code; a tablet of the same account (its own EC key, published as
 * DeviceKeyStore's would be) is played by plain HTTP calls. Both hold the account clipboard key: the
 * app opens the stub's me/account-key-envelope sealed to its device key, the tablet reads it from the
 * stub's store. Clips go both ways sealed with that key.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OwnClipboardTest {
    private val http = OkHttpClient()
    private val tablet = "tablet000000000000000000000000ab"

    private fun call(stub: StubServer, method: String, path: String, body: Any?, token: String? = null): JsonObject {
        val req = Request.Builder().url(stub.baseUrl() + "/" + path)
            .method(method, body?.let { Gson().toJson(it).toRequestBody("application/json".toMediaType()) })
        token?.let { req.header("Authorization", "Bearer $it") }
        http.newCall(req.build()).execute().use { r ->
            val text = r.body!!.string()
            assertTrue("$path: ${r.code} $text", r.isSuccessful)
            return if (text.isBlank()) JsonObject() else Gson().fromJson(text, JsonObject::class.java)
        }
    }

    private class Phone(val stub: StubServer, val activity: MainActivity, val vm: ClipboardViewModel, val tabletToken: String) {
        val account: Store.Account get() = synchronized(stub.store) { stub.store.accounts.values.single() }
        val deviceId: String get() = vm.tokenStore.deviceId!!
    }

    /** The tablet registers at the stub with its key, then the app starts and signs in to the same account. */
    private fun phoneAndTablet(stub: StubServer): Phone {
        val email = "clip@example.com"
        val gen = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        val tabletKey = Base64.getEncoder().encodeToString(gen.generateKeyPair().public.encoded)
        call(stub, "POST", "auth/email/start", mapOf("email" to email))
        val verified = call(stub, "POST", "auth/email/verify", mapOf("email" to email, "code" to StubMail.emailCode(stub, email),
            "device" to mapOf("deviceId" to tablet, "deviceName" to "Tablet", "platform" to "android",
                "publicKey" to tabletKey, "e2ePublicKey" to tabletKey)))
        val token = verified["accessToken"].asString
        call(stub, "POST", "me/device-e2e-key", mapOf("e2ePublicKey" to tabletKey, "clipboardE2eSupported" to true), token)
        // Robolectric keeps androidx FileProvider's static path cache (with an earlier test's data dir) across tests.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // The resumed window has focus, as on a device (Android lets only a focused app read the clipboard back).
        val activity = StubSession.launched(Robolectric.buildActivity(MainActivity::class.java).setup()).windowFocusChanged(true).get()
        StubSession.signIn(activity, stub, email)
        return Phone(stub, activity, ViewModelProvider(activity)[ClipboardViewModel::class.java], token)
    }

    /** The tablet reads [eventId] from clipboard/recent and opens it with the account key. */
    private fun tabletOpens(p: Phone, eventId: Long): ByteArray {
        val recent = call(p.stub, "GET", "clipboard/recent?limit=10&includePayload=true", null, p.tabletToken)
        val event = recent.getAsJsonArray("events").map { it.asJsonObject }.single { it["id"].asLong == eventId }
        assertTrue(event["encrypted"].asBoolean)
        assertEquals(listOf(tablet), event.getAsJsonArray("recipientDeviceIds").map { it.asString })
        val sealed = if (event["contentType"].asString == "image/png") event["payloadBase64"] else event["text"]
        return ClipboardEnvelope.openClipboardWithMetadata(
            Base64.getDecoder().decode(sealed.asString), p.account.accountKey, p.account.id,
            event["clientEventId"].asString, event["contentType"].asString, "android", event["originDeviceId"].asString,
            "account-clipboard-sync-v1")
    }

    /** The tablet publishes [bytes] to the phone, sealed with the account key as the app seals its own. */
    private fun tabletPublishes(p: Phone, contentType: String, bytes: ByteArray): Long {
        val clientEventId = UUID.randomUUID().toString().replace("-", "")
        val sealed = Base64.getEncoder().encodeToString(ClipboardEnvelope.sealClipboard(
            bytes, p.account.accountKey, p.account.id, clientEventId, contentType, tablet, "account-clipboard-sync-v1"))
        val body = mutableMapOf<String, Any>("originDeviceId" to tablet, "contentType" to contentType, "encrypted" to true,
            "clientEventId" to clientEventId, "keyVersion" to 1, "recipientDeviceIds" to listOf(p.deviceId))
        body[if (contentType == "image/png") "payloadBase64" else "text"] = sealed
        return call(p.stub, "POST", "clipboard/publish", body, p.tabletToken)["eventId"].asLong
    }

    /** The phone's history (clipboard/recent through ClipboardViewModel) lists [eventId], opened. */
    private fun received(p: Phone, eventId: Long): ClipboardRecentEvent {
        p.vm.refreshSession()
        StubSession.waitFor("history lists $eventId") { p.vm.uiState.value.recentItems.any { it.id == eventId } }
        return p.vm.uiState.value.recentItems.single { it.id == eventId }
    }

    private fun png(): ByteArray {
        val bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** The picker's send: the tablet is ticked and sendPendingClipboard publishes; returns the new event id. */
    private fun sendThroughPicker(p: Phone): Long {
        StubSession.waitFor("picker") { p.vm.uiState.value.recipientPickerOpen || p.vm.uiState.value.error != null }
        assertEquals(null, p.vm.uiState.value.error)
        assertEquals(listOf(tablet), p.vm.uiState.value.recipientDevices.map { it.deviceId })
        if (tablet !in p.vm.uiState.value.selectedRecipientDeviceIds) p.vm.toggleRecipient(tablet)
        p.vm.sendPendingClipboard()
        StubSession.waitFor("published") {
            synchronized(p.stub.store) { p.stub.store.clipEvents.isNotEmpty() } || p.vm.uiState.value.sendIssue != null
        }
        assertEquals(null, p.vm.uiState.value.sendIssue)
        return synchronized(p.stub.store) { p.stub.store.clipEvents.single().id }
    }

    @Test
    fun textClipReachesOtherOwnDeviceAndDeliveryIsConfirmed() {
        val stub = StubSession.start()
        try {
            val p = phoneAndTablet(stub)
            // Text on the phone clipboard, sent with the send bar's "to my devices" action.
            p.activity.getSystemService(ClipboardManager::class.java)!!
                .setPrimaryClip(android.content.ClipData.newPlainText("note", "hello from the phone"))
            ClipboardSendCallback(0, p.activity, p.vm)()
            val id = sendThroughPicker(p)
            assertEquals("hello from the phone", String(tabletOpens(p, id)))
            // The picked device is remembered for the next send (and for auto-publish).
            StubSession.waitFor("remembered") { p.vm.deviceRepository.selectedDeviceIds.value == setOf(tablet) }
            // Until a receipt comes, the send is kept for a retry; the tablet copies it and the
            // phone's delivery check (publishAndAwaitAcks over clipboard/recent applies) settles it.
            val me = p.vm.tokenStore.identity!!
            val clientEventId = synchronized(stub.store) { stub.store.clipEvents.single().clientEventId }
            assertEquals(clientEventId, p.vm.tokenStore.getPendingPublishFor(me)?.clientEventId)
            call(stub, "POST", "clipboard/applied", mapOf("eventId" to id, "receiverDeviceId" to tablet,
                "contentType" to "text/plain", "appliedFormat" to "plain"), p.tabletToken)
            StubSession.waitFor("delivered") {
                // The check polls with delays on the main thread, whose clock moves only when the test lets time pass.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                p.vm.tokenStore.getPendingPublishFor(me) == null
            }
            // The Sent tab (history items from this device) lists it, opened.
            val sent = received(p, id)
            assertEquals(p.vm.uiState.value.currentDeviceId, sent.originDeviceId)
            assertEquals("hello from the phone", sent.text)
        } finally {
            stub.stop()
        }
    }

    @Test
    fun unconfirmedSendIsSettledByDeliveryStatusOnNextLoad() {
        val stub = StubSession.start()
        try {
            val p = phoneAndTablet(stub)
            p.activity.getSystemService(ClipboardManager::class.java)!!
                .setPrimaryClip(android.content.ClipData.newPlainText("note", "read it later"))
            ClipboardSendCallback(0, p.activity, p.vm)()
            val id = sendThroughPicker(p)
            // No receipt within the send's own check (capped at 15 s): the send is kept for a retry.
            repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); Thread.sleep(20) }
            val me = p.vm.tokenStore.identity!!
            assertTrue(p.vm.tokenStore.getPendingPublishFor(me) != null)
            call(stub, "POST", "clipboard/applied", mapOf("eventId" to id, "receiverDeviceId" to tablet,
                "contentType" to "text/plain", "appliedFormat" to "plain"), p.tabletToken)
            // The next load checks clipboard/{id}/delivery-status (DeliveryStatusFetcher) and settles it.
            p.vm.refreshSession()
            StubSession.waitFor("settled by delivery status") {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
                p.vm.tokenStore.getPendingPublishFor(me) == null
            }
            assertEquals(null, p.vm.uiState.value.sendIssue)
        } finally {
            stub.stop()
        }
    }

    @Test
    fun imageClipReachesOtherOwnDevice() {
        val stub = StubSession.start()
        try {
            val p = phoneAndTablet(stub)
            val image = png()
            // A picture on the phone clipboard (a gallery provider's image/png uri), sent with the send bar.
            val picture = Uri.parse("content://com.example.gallery/picture/1")
            shadowOf(p.activity.contentResolver).registerInputStreamSupplier(picture) { image.inputStream() }
            p.activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(
                android.content.ClipData(android.content.ClipDescription("picture", arrayOf("image/png")), android.content.ClipData.Item(picture)))
            ClipboardSendCallback(0, p.activity, p.vm)()
            val id = sendThroughPicker(p)
            assertEquals("image/png", synchronized(stub.store) { stub.store.clipEvents.single().contentType })
            assertArrayEquals(image, tabletOpens(p, id))
        } finally {
            stub.stop()
        }
    }

    @Test
    fun clipChangeAutoPublishesToRememberedDevice() {
        val stub = StubSession.start()
        try {
            val p = phoneAndTablet(stub)
            // The devices are known and the tablet is the remembered recipient (as a picker send records it).
            p.vm.refreshSession()
            StubSession.waitFor("devices") { p.vm.deviceRepository.devices.value.size == 2 }
            p.vm.deviceRepository.recordRecipients(listOf(tablet))
            // A new primary clip on the resumed MainActivity: PrimaryClipWatcher → ClipboardSyncController.
            p.activity.getSystemService(ClipboardManager::class.java)!!
                .setPrimaryClip(android.content.ClipData.newPlainText("note", "copied on the phone"))
            StubSession.waitFor("auto-published", 20_000) { synchronized(stub.store) { stub.store.clipEvents.isNotEmpty() } }
            val id = synchronized(stub.store) { stub.store.clipEvents.single().id }
            assertEquals("copied on the phone", String(tabletOpens(p, id)))
        } finally {
            stub.stop()
        }
    }

    @Test
    fun htmlClipAutoPublishesWithItsFormatting() {
        val stub = StubSession.start()
        try {
            val p = phoneAndTablet(stub)
            p.vm.refreshSession()
            StubSession.waitFor("devices") { p.vm.deviceRepository.devices.value.size == 2 }
            p.vm.deviceRepository.recordRecipients(listOf(tablet))
            p.activity.getSystemService(ClipboardManager::class.java)!!
                .setPrimaryClip(android.content.ClipData.newHtmlText("note", "bold text", "<b>bold</b> text"))
            StubSession.waitFor("auto-published", 20_000) { synchronized(stub.store) { stub.store.clipEvents.isNotEmpty() } }
            val event = synchronized(stub.store) { stub.store.clipEvents.single() }
            assertEquals("bold text", String(tabletOpens(p, event.id)))
            // The formatting travels as a second part sealed under its own label (RichClipboardCodec's marked bundle).
            val rich = ClipboardEnvelope.openClipboardWithMetadata(Base64.getDecoder().decode(event.payloadBase64),
                p.account.accountKey, p.account.id, event.clientEventId, "text/plain", "android", event.originDeviceId,
                "account-clipboard-rich-v1")
            val bundle = app.clipboard.RichClipboardCodec.decodePayload(String(rich))!!
            println("rich part at the tablet: ${bundle.plainText} / ${bundle.html}")
            assertEquals("bold text", bundle.plainText)
            assertTrue(bundle.html!!.contains("<b>bold</b>"))
            // The same part read back with a line break after it, as pasted text often ends.
            assertEquals("bold text", app.clipboard.RichClipboardCodec.decodePayload(String(rich) + "\n")?.plainText)
        } finally {
            stub.stop()
        }
    }

    @Test
    fun longPollNotifiesReceivedClip() {
        val stub = StubSession.start()
        try {
            val p = phoneAndTablet(stub)
            tabletPublishes(p, "text/plain", "wake the phone".toByteArray())
            // MainActivity's ClipboardSyncer loop (clipboard/latest long-poll, then clipboard/recent) posts it.
            val notifications = shadowOf(p.activity.getSystemService(NotificationManager::class.java)!!)
            val title = p.activity.getString(R.string.notif_public_clip)
            StubSession.waitFor("clip notification", 30_000) {
                notifications.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == title }
            }
        } finally {
            stub.stop()
        }
    }

    @Test
    fun receivedTextAndImageAreListedOpened() {
        val stub = StubSession.start()
        try {
            val p = phoneAndTablet(stub)
            val image = png()
            val textId = tabletPublishes(p, "text/plain", "from the tablet".toByteArray())
            val imageId = tabletPublishes(p, "image/png", image)
            assertEquals("from the tablet", received(p, textId).text)
            assertArrayEquals(image, android.util.Base64.decode(received(p, imageId).payloadBase64, android.util.Base64.DEFAULT))
        } finally {
            stub.stop()
        }
    }

    @Test
    fun receivedTextAndImageAreCopiedAndReportedApplied() {
        val stub = StubSession.start()
        try {
            val p = phoneAndTablet(stub)
            val clipboard = p.activity.getSystemService(ClipboardManager::class.java)!!
            val applied = { id: Long -> synchronized(stub.store) { stub.store.clipEvents.single { it.id == id }.applies[p.deviceId] } }
            val copy = { item: ClipboardRecentEvent ->
                // The history row's copy action.
                ClipboardActionHandler(p.activity, p.vm)(OwnedClipboardItem(p.vm.tokenStore.identity!!, item))
                StubSession.waitFor("applied: ${p.vm.uiState.value.error}") {
                    (applied(item.id) != null && p.vm.uiState.value.copySuccess) || p.vm.uiState.value.error != null
                }
                assertEquals(null, p.vm.uiState.value.error)
            }
            val textId = tabletPublishes(p, "text/plain", "copy me".toByteArray())
            copy(received(p, textId))
            assertEquals("copy me", clipboard.primaryClip!!.getItemAt(0).text.toString())
            assertEquals("text/plain", applied(textId)!!["contentType"].asString)
            assertTrue(p.vm.uiState.value.copySuccess)

            val imageId = tabletPublishes(p, "image/png", png())
            val imageItem = received(p, imageId)
            copy(imageItem)
            assertTrue(clipboard.primaryClip!!.description.hasMimeType("image/png"))
            assertEquals("image/png", applied(imageId)!!["contentType"].asString)
        } finally {
            stub.stop()
        }
    }

    /** The merged semantics nodes of the activity's Compose views (a button holds its label). */
    private fun screenNodes(activity: Activity): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(v: View) {
            if (v is ViewRootForTest) out += v.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    @Test
    fun clipboardScreenShowsThePendingCardAndCopiesFromIt() {
        val stub = StubSession.start()
        try {
            val p = phoneAndTablet(stub)
            val id = tabletPublishes(p, "text/plain", "shown on the card".toByteArray())
            val root = p.activity.window.decorView
            // A frame: the clock moves on and the Compose views are measured and laid out (Robolectric draws none).
            val frame = {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                fun layout(v: View) {
                    if (v is ViewRootForTest) v.measureAndLayoutForTest()
                    if (v is ViewGroup) for (i in 0 until v.childCount) layout(v.getChildAt(i))
                }
                layout(root)
            }
            val clickable = { label: String ->
                screenNodes(p.activity).firstOrNull { n ->
                    n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } &&
                        n.config.getOrNull(SemanticsActions.OnClick) != null
                }
            }
            val copyToPhone = p.activity.getString(R.string.clipboard_copy_to_phone)
            // The Recent tab shown again reloads the screen's own view model, which fills the pending card.
            // The list keeps its top row in place when the card comes in above it, so it is scrolled
            // back to its top, as a user would.
            StubSession.waitFor("pending card", 30_000) {
                frame()
                screenNodes(p.activity).mapNotNull { it.config.getOrNull(SemanticsActions.ScrollToIndex)?.action }
                    .forEach { it(0) }
                frame()
                clickable(copyToPhone) != null || run {
                    clickable(p.activity.getString(R.string.clipboard_tab_sent))?.let { it.config[SemanticsActions.OnClick].action!!.invoke() }
                    repeat(3) { frame() }
                    clickable(p.activity.getString(R.string.clipboard_tab_recent))?.let { it.config[SemanticsActions.OnClick].action!!.invoke() }
                    repeat(10) { frame() }
                    false
                }
            }
            assertTrue("shown on the card" in AppStartTest.composeTexts(root))
            clickable(copyToPhone)!!.config[SemanticsActions.OnClick].action!!.invoke()
            StubSession.waitFor("applied") {
                frame()
                synchronized(stub.store) { stub.store.clipEvents.single { it.id == id }.applies[p.deviceId] } != null
            }
            val clipboard = p.activity.getSystemService(ClipboardManager::class.java)!!
            assertEquals("shown on the card", clipboard.primaryClip!!.getItemAt(0).text.toString())
            StubSession.waitFor("card gone") { frame(); clickable(copyToPhone) == null }
        } finally {
            stub.stop()
        }
    }

    @Test
    fun unreadableReceivedClipIsReportedSkipped() {
        val stub = StubSession.start()
        try {
            val p = phoneAndTablet(stub)
            // A clip sealed with another key: the phone cannot open it.
            val body = mapOf("originDeviceId" to tablet, "contentType" to "text/plain", "encrypted" to true,
                "clientEventId" to UUID.randomUUID().toString().replace("-", ""), "keyVersion" to 1,
                "recipientDeviceIds" to listOf(p.deviceId), "text" to Base64.getEncoder().encodeToString(ByteArray(64) { 7 }))
            val id = call(stub, "POST", "clipboard/publish", body, p.tabletToken)["eventId"].asLong
            p.vm.refreshSession()
            StubSession.waitFor("skipped") {
                synchronized(stub.store) { p.deviceId in stub.store.clipEvents.single { it.id == id }.skipped }
            }
            assertEquals(null, p.vm.uiState.value.pendingEvent)
        } finally {
            stub.stop()
        }
    }

    @Test
    fun receivedClipIsDeleted() {
        val stub = StubSession.start()
        try {
            val p = phoneAndTablet(stub)
            val id = tabletPublishes(p, "text/plain", "delete me".toByteArray())
            val item = received(p, id)
            p.vm.deleteRecentEvent(p.vm.tokenStore.identity!!, item)
            StubSession.waitFor("deleted") { p.vm.uiState.value.recentItems.none { it.id == id } }
            assertTrue(synchronized(stub.store) { stub.store.clipEvents.single { it.id == id }.deleted })
            val recent = call(stub, "GET", "clipboard/recent?limit=10", null, p.tabletToken)
            assertEquals(0, recent.getAsJsonArray("events").size())
        } finally {
            stub.stop()
        }
    }

    @Test
    fun receivedImageIsShared() {
        val stub = StubSession.start()
        try {
            val p = phoneAndTablet(stub)
            val image = png()
            val item = received(p, tabletPublishes(p, "image/png", image))
            p.vm.shareRecentEvent(p.activity, p.vm.tokenStore.identity!!, item)
            val chooser = shadowOf(p.activity.application).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("image/png", send.type)
            @Suppress("DEPRECATION")
            val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals(p.activity.packageName + ".fileprovider", uri.authority)
            assertArrayEquals(image, File(File(p.activity.cacheDir, "clipboard-images"), uri.lastPathSegment!!).readBytes())
        } finally {
            stub.stop()
        }
    }

    @Test
    fun receivedImageIsExported() {
        val stub = StubSession.start()
        try {
            val p = phoneAndTablet(stub)
            val image = png()
            val item = received(p, tabletPublishes(p, "image/png", image))
            var notice: String? = null
            val launcher = p.vm.registerExportLauncher(p.activity.activityResultRegistry) { notice = it }
            p.vm.saveRecentEvent(item, launcher) {}
            val asked = shadowOf(p.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.action)
            // The document the user picks (a provider's stream, as Robolectric's resolver hands it out).
            val target = Uri.parse("content://com.example.documents/document/exported.png")
            val written = ByteArrayOutputStream()
            shadowOf(p.activity.contentResolver).registerOutputStream(target, written)
            shadowOf(p.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(target))
            StubSession.waitFor("saved notice") { notice != null }
            assertEquals("Image saved", notice)
            assertArrayEquals(image, written.toByteArray())
        } finally {
            stub.stop()
        }
    }

    @After fun endActivities() = StubSession.endActivities()

    companion object {
        @JvmStatic
        @BeforeClass
        fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}
