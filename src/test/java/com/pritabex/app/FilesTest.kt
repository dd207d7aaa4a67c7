package com.pritabex.app

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.launch
import androidx.lifecycle.viewModelScope
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import app.clipboard.ClipboardKeySetStore
import app.clipboard.CryptoHelpers
import app.clipboard.ManualTransferCrypto
import app.ui.devices.DevicesViewModel
import app.ui.files.ClearHistoryAction
import app.ui.files.ContactFilePickerIntent
import app.ui.files.FileHistoryClearIntent
import app.ui.files.FilesViewModel
import app.ui.files.OfferButtonAction
import app.ui.files.UriShareHandler
import app.ui.settings.SettingsViewModel
import com.foldpair.app.R
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.repository.ContactFileOffer
import com.pritabex.app.data.clipboard.ManualTransferContext
import com.pritabex.app.data.clipboard.ManualTransferE2eState
import com.pritabex.app.data.clipboard.ManualTransferEncryptedManifest
import com.pritabex.app.data.clipboard.ManualTransferRegistrations
import com.pritabex.app.data.clipboard.ManualTransferKeyEnvelope
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.time.Duration
import java.util.Base64
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLinux
import stubserver.StubMail
import stubserver.StubServer

/**
 * Files, from the app's start against the in-process stub. The account's other device
 * (a tablet) is played by plain HTTP with its own EC key.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DirectoryOpeningLinux::class])
class FilesTest {
    private val http = OkHttpClient()

    @After
    fun endActivities() = StubSession.endActivities()

    private fun call(stub: StubServer, method: String, path: String, body: Any?, token: String?, range: String? = null): okhttp3.Response {
        val req = Request.Builder().url(stub.baseUrl() + "/" + path)
            .method(method, body?.let { Gson().toJson(it).toRequestBody("application/json".toMediaType()) })
        token?.let { req.header("Authorization", "Bearer $it") }
        range?.let { req.header("Range", it) }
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

    /** The tablet's manual-transfer capability: the key senders encrypt to (raw P-256 point, as the app registers it). */
    private fun registerCapability(stub: StubServer, token: String, deviceId: String, key: KeyPair) {
        val raw = Base64.getEncoder().encodeToString(ContactClipboardPublicKeySet.rawPublicKey(key.public))
        val account = json(stub, "GET", "me/quota", null, token)["userId"].asString
        json(stub, "PUT", "manual-transfers/e2e/capability", mapOf(
            "device" to mapOf("relay" to stub.baseUrl(), "participantId" to account, "deviceId" to deviceId, "publicKey" to raw, "keyRevision" to 1),
            "account" to mapOf("relay" to stub.baseUrl(), "participantId" to account)), token)
    }

    /** Hands [uris] to the Files screen's pick handler as the picker result for own device [deviceId]. */
    private fun pickForDevice(vm: FilesViewModel, activity: MainActivity, deviceId: String, uris: List<Uri>) {
        val owner = vm.getCurrentIdentity()!!
        // What FileLauncher.pickForDevice captures before it opens the picker.
        UriShareHandler(
            vm, activity, mutableStateOf(deviceId), mutableStateOf(owner.accountId), mutableStateOf(owner.deviceId),
            mutableStateOf(owner.relayUrl), mutableStateOf(owner.epoch), mutableStateOf<ContactFilePickerIntent?>(null),
            mutableStateOf(null), mutableIntStateOf(0), mutableStateOf(null), mutableStateOf(null),
        ).invoke(uris)
    }

    @Test
    fun sendTwoFilesToOwnDevice() {
        val stub = StubSession.start()
        try {
            val email = "files@example.com"
            val tabletKey = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            val tablet = "tablet000000000000000000000000b1"
            // The phone, the account's first device, signs in and makes the account's file keys (Settings, contact keys).
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val phoneToken = StubSession.signIn(activity, stub, email).tokenStore.currentSession().deviceKey!!
            val settings = ViewModelProvider(activity)[SettingsViewModel::class.java]
            // The account's first key set, as the contact screens make it, then the Settings reset.
            runBlocking { settings.fileRepository.e2eRepository.security.syncKeySet() }
            StubSession.waitFor("reset offered") { settings.uiState.value.canResetContactKeys }
            settings.confirmManualContactKeyReset()
            StubSession.waitFor("account key set published", 30_000) {
                settings.uiState.value.contactKeysStatusMessage != null && call(stub, "GET", "contact-clipboard/v1/me/keyset", null, phoneToken).use { it.isSuccessful }
            }
            val tabletToken = otherDevice(stub, email, tablet, tabletKey)
            registerCapability(stub, tabletToken, tablet, tabletKey)
            val devices = ViewModelProvider(activity)[DevicesViewModel::class.java]
            devices.refresh()
            val vm = ViewModelProvider(activity)[FilesViewModel::class.java]
            StubSession.waitFor("tablet listed") { vm.devices.value.any { it.deviceId == tablet } }

            val dir = File(activity.cacheDir, "picked").apply { mkdirs() }
            val contents = listOf(ByteArray(70_000) { (it * 7).toByte() }, "second file\n".toByteArray())
            val picked = contents.mapIndexed { i, bytes -> File(dir, "pick$i.bin").apply { writeBytes(bytes) } }
            pickForDevice(vm, activity, tablet, picked.map(Uri::fromFile))
            StubSession.waitFor("sent: ${vm.errorMessage.value} ${vm.message.value}", 30_000) {
                !vm.isSending.value && (vm.errorMessage.value != null ||
                    vm.outboxItems.value.count { it.status != "queued" && it.status != "uploading" && it.status != "failed" } == 2)
            }
            assertEquals(null, vm.errorMessage.value)

            // The tablet's inbox: both files, decrypted with its own key, byte for byte.
            val incoming = call(stub, "GET", "manual-transfers/incoming", null, tabletToken, null).use {
                Gson().fromJson(it.body!!.string(), Array<JsonObject>::class.java).toList()
            }
            assertEquals(2, incoming.size)
            val raw = ContactClipboardPublicKeySet.rawPublicKey(tabletKey.public)
            val received = incoming.map { transfer ->
                val id = transfer["id"].asString
                val envelope = call(stub, "GET", "manual-transfers/e2e/transfers/$id", null, tabletToken, null).use {
                    Gson().fromJson(it.body!!.string(), ManualTransferKeyEnvelope::class.java)
                }
                val key = ManualTransferCrypto.openKeyEnvelope(envelope, tabletKey.private, raw)
                // The download resumes: the first bytes, then the rest with a Range request.
                val wire = ByteArrayOutputStream()
                call(stub, "GET", "download/$id", null, tabletToken, "bytes=0-15").use { wire.write(it.body!!.bytes()) }
                call(stub, "GET", "download/$id", null, tabletToken, "bytes=${wire.size()}-").use {
                    assertEquals(206, it.code)
                    wire.write(it.body!!.bytes())
                }
                val out = File(dir, "$id.out")
                FileOutputStream(out).use { ManualTransferCrypto.decryptStream(wire.toByteArray().inputStream(), it, envelope, key) {} }
                out.readBytes()
            }
            assertEquals(contents.map { it.toList() }.toSet(), received.map { it.toList() }.toSet())
        } finally {
            stub.stop()
        }
    }

    @Test
    fun sendFilesToContactOneAcceptedOneDeclined() {
        val stub = StubSession.start()
        try {
            val (bob, bobToken, bobKeys) = readyBob(stub)
            val (receive, keys) = bobKeys
            // Alice, this app, the only device of her account, becomes Bob's contact and sends him two files.
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val aliceToken = StubSession.signIn(activity, stub, "alice.files@example.com").tokenStore.currentSession().deviceKey!!
            val vm = ViewModelProvider(activity)[FilesViewModel::class.java]
            val picked = sendToBob(stub, activity, vm, aliceToken, bob, bobToken, listOf("keep.txt", "skip.txt"))
            fun offers() = offersOf(stub, bobToken)

            // Bob accepts one and declines the other; the accepted one reaches him, decrypted with his account key.
            val (kept, skipped) = offers().map { it["id"].asString }
            val claim = Request.Builder().url(stub.baseUrl() + "/manual-transfers/$kept/accept")
                .post("{}".toRequestBody("application/json".toMediaType())).header("Authorization", "Bearer $bobToken")
                .header("X-PritaBex-Manual-Claim", Gson().toJson(mapOf("transferId" to kept))).build()
            http.newCall(claim).execute().use { assertTrue(it.isSuccessful) }
            json(stub, "POST", "manual-transfers/$skipped/decline", emptyMap<String, Any>(), bobToken)
            val incoming = call(stub, "GET", "manual-transfers/incoming", null, bobToken).use {
                Gson().fromJson(it.body!!.string(), Array<JsonObject>::class.java).toList()
            }
            assertEquals(listOf(kept), incoming.map { it["id"].asString })
            val envelope = call(stub, "GET", "manual-transfers/e2e/transfers/$kept", null, bobToken).use {
                Gson().fromJson(it.body!!.string(), ManualTransferKeyEnvelope::class.java)
            }
            val key = ManualTransferCrypto.openKeyEnvelope(envelope, receive.private, keys.receivePublicKey)
            val out = File(activity.cacheDir, "kept.out")
            call(stub, "GET", "download/$kept", null, bobToken).use { r ->
                FileOutputStream(out).use { ManualTransferCrypto.decryptStream(r.body!!.byteStream(), it, envelope, key) {} }
            }
            assertTrue(out.readText() in picked.map { it.readText() })
            val sent = call(stub, "GET", "manual-transfers/sent", null, aliceToken).use {
                Gson().fromJson(it.body!!.string(), Array<JsonObject>::class.java).toList()
            }
            assertEquals(mapOf(kept to "accepted", skipped to "declined"), sent.associate { it["id"].asString to it["status"].asString })
        } finally {
            stub.stop()
        }
    }

    /** Bob, a contact on another account, played by HTTP: his device and his account's key set; his id, token and keys. */
    private fun readyBob(stub: StubServer, beforeFiles: (String, String) -> Unit = { _, _ -> }): Triple<String, String, Pair<KeyPair, ContactClipboardPublicKeySet>> {
        val bobDevice = "bobdevice000000000000000000000c1"
        val bobKey = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val bobToken = otherDevice(stub, "bob.files@example.com", bobDevice, bobKey)
        val bob = json(stub, "GET", "me/quota", null, bobToken)["userId"].asString
        val gen = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        val (receive, signing) = gen.generateKeyPair() to gen.generateKeyPair()
        val keys = ContactClipboardPublicKeySet.create(CryptoHelpers.normalizeOrigin(stub.baseUrl()), bob,
            java.util.UUID.randomUUID().toString(), receive, signing)
        val url = Base64.getUrlEncoder().withoutPadding()
        json(stub, "PUT", "contact-clipboard/v1/me/keyset", mapOf("relayDomain" to keys.relayDomain, "participantId" to bob,
            "keySetId" to keys.keySetId, "receivePublicKey" to url.encodeToString(keys.receivePublicKey),
            "signingPublicKey" to url.encodeToString(keys.signingPublicKey), "selfSignature" to url.encodeToString(keys.selfSignature)), bobToken)
        beforeFiles(bob, bobToken)
        // Bob's device registers for encrypted files with the registration the app builds for itself.
        val state = call(stub, "GET", "manual-transfers/e2e/state", null, bobToken).use {
            Gson().fromJson(it.body!!.string(), ManualTransferE2eState::class.java)
        }
        val local = ContactClipboardLocalKeySet(keys, receive.private.encoded, signing.private.encoded)
        json(stub, "PUT", "manual-transfers/e2e/capability",
            ManualTransferRegistrations.create(local, bob, state, System.currentTimeMillis() / 1000), bobToken)
        bobLocal = local

        return Triple(bob, bobToken, receive to keys)
    }

    /** Bob's account keys as readyBob made them (his own install holds them). */
    private lateinit var bobLocal: ContactClipboardLocalKeySet

    private fun offersOf(stub: StubServer, token: String) = call(stub, "GET", "manual-transfers/offers", null, token).use {
        Gson().fromJson(it.body!!.string(), Array<JsonObject>::class.java).toList()
    }

    /** Alice becomes Bob's contact and sends him [names] through the Files screen's contact pick; returns the picked files. */
    private fun sendToBob(stub: StubServer, activity: MainActivity, vm: FilesViewModel, aliceToken: String, bob: String, bobToken: String,
                          names: List<String>): List<File> {
        val code = json(stub, "POST", "invites/create", mapOf("scope" to "contact"), bobToken)["shortCode"].asString
        json(stub, "POST", "invites/consume", mapOf("code" to code, "expectScope" to "contact"), aliceToken)
        val dir = File(activity.cacheDir, "picked").apply { mkdirs() }
        val picked = names.map { File(dir, it).apply { writeText("for bob: $it") } }
        vm.sendPickedToContact(activity, ContactFilePickerIntent(bob, java.util.UUID.randomUUID().toString(), vm.getCurrentIdentity()!!),
            picked.map(Uri::fromFile))
        StubSession.waitFor("offers: ${vm.errorMessage.value} ${vm.outboxItems.value.map { it.status + ":" + it.errorMessage }}", 30_000) {
            vm.errorMessage.value != null || offersOf(stub, bobToken).size == names.size
        }
        assertEquals(null, vm.errorMessage.value)
        return picked
    }

    @Test
    fun outboxShowsAndCancelsASentFile() {
        val stub = StubSession.start()
        try {
            val (bob, bobToken, _) = readyBob(stub)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val aliceToken = StubSession.signIn(activity, stub, "alice.outbox@example.com").tokenStore.currentSession().deviceKey!!
            val vm = ViewModelProvider(activity)[FilesViewModel::class.java]
            sendToBob(stub, activity, vm, aliceToken, bob, bobToken, listOf("draft.txt"))
            val id = offersOf(stub, bobToken).single()["id"].asString
            // The outbox shows the sent row; cancelling it (the row's cancel) withdraws the offer on the relay and drops the row.
            StubSession.waitFor("outbox row: ${vm.outboxItems.value.map { it.fileRecordId + ":" + it.status }}") {
                vm.outboxItems.value.any { it.fileRecordId == id }
            }
            vm.cancelTransfer(id, true)
            StubSession.waitFor("row cancelled: ${vm.outboxItems.value.map { it.status }}") { vm.outboxItems.value.none { it.fileRecordId == id } }
            assertEquals(0, offersOf(stub, bobToken).size)
            val sent = call(stub, "GET", "manual-transfers/sent", null, aliceToken).use {
                Gson().fromJson(it.body!!.string(), Array<JsonObject>::class.java).toList()
            }
            assertEquals("withdrawn", sent.single()["status"].asString)
        } finally {
            stub.stop()
        }
    }

    /** A files notification opened while the Outbox shows brings the Inbox forward, and its request is cleared. */
    @Test
    fun filesNotificationShowsTheInbox() {
        val stub = StubSession.start()
        try {
            val controller = StubSession.launched(Robolectric.buildActivity(MainActivity::class.java).setup())
            val activity = controller.get()
            StubSession.signIn(activity, stub, "alice.inbox@example.com")
            fun selected(tag: String) = StubSession.nodes().any {
                it.config.getOrNull(SemanticsProperties.TestTag) == tag && it.config.getOrNull(SemanticsProperties.Selected) == true
            }
            StubSession.tap(activity.window.decorView, activity.getString(R.string.nav_files))
            StubSession.tapTag("files_outbox_tab")
            StubSession.waitFor("outbox shown") { selected("files_outbox_tab") }
            controller.newIntent(android.content.Intent(activity, MainActivity::class.java)
                .putExtra("com.pritabex.app.extra.NOTIFICATION_DESTINATION", "files")
                .putExtra("com.pritabex.app.extra.FILES_TAB", "inbox"))
            StubSession.waitFor("inbox shown") { selected("files_inbox_tab") }
            StubSession.waitFor("request cleared") { activity.pendingFilesInboxRequest.value == null }
        } finally {
            stub.stop()
        }
    }

    /** A tall screen: the outbox rows show below the Files header without scrolling. */
    @Test
    @Config(qualifiers = "w411dp-h3000dp")
    fun outboxRemovesARowAfterItsConfirm() {
        val stub = StubSession.start()
        try {
            val (bob, bobToken, _) = readyBob(stub)
            val activity = StubSession.launch()
            val aliceToken = StubSession.signIn(activity, stub, "alice.remove@example.com").tokenStore.currentSession().deviceKey!!
            val vm = ViewModelProvider(activity)[FilesViewModel::class.java]
            sendToBob(stub, activity, vm, aliceToken, bob, bobToken, listOf("gone.txt"))
            val id = offersOf(stub, bobToken).single()["id"].asString
            StubSession.waitFor("outbox row") { vm.outboxItems.value.any { it.fileRecordId == id } }
            // On the Files tab's Outbox, the row's remove asks first; its confirm drops the row.
            val root = activity.window.decorView
            fun tagged(view: android.view.View, tag: String) = StubSession.nodes(view).firstOrNull {
                it.config.getOrNull(SemanticsProperties.TestTag) == tag && it.config.getOrNull(SemanticsActions.OnClick) != null
            }
            fun tapTag(view: () -> android.view.View, tag: String) {
                StubSession.waitFor(tag) { StubSession.frames(root, 1); tagged(view(), tag) != null }
                tagged(view(), tag)!!.config[SemanticsActions.OnClick].action!!.invoke()
            }
            StubSession.tap(root, activity.getString(R.string.nav_files))
            tapTag({ root }, "files_outbox_tab")
            tapTag({ root }, "outbox_remove_$id")
            tapTag({ ShadowDialog.getLatestDialog().window!!.decorView }, "outbox_remove_confirm_$id")
            StubSession.waitFor("row removed: ${vm.outboxItems.value.map { it.fileRecordId + ":" + it.status }}") {
                vm.outboxItems.value.none { it.fileRecordId == id }
            }
        } finally {
            stub.stop()
        }
    }

    @Test
    fun outboxResendsAFailedSend() {
        val stub = StubSession.start()
        try {
            lateinit var vm: FilesViewModel
            val (_, bobToken, _) = readyBob(stub) { bob, bobToken ->
                // Alice sends before Bob's device registered for encrypted files: the relay refuses the upload.
                val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                val aliceToken = StubSession.signIn(activity, stub, "alice.resend@example.com").tokenStore.currentSession().deviceKey!!
                vm = ViewModelProvider(activity)[FilesViewModel::class.java]
                val code = json(stub, "POST", "invites/create", mapOf("scope" to "contact"), bobToken)["shortCode"].asString
                json(stub, "POST", "invites/consume", mapOf("code" to code, "expectScope" to "contact"), aliceToken)
                val file = File(activity.cacheDir, "again.txt").apply { writeText("sent again") }
                vm.sendPickedToContact(activity, ContactFilePickerIntent(bob, java.util.UUID.randomUUID().toString(), vm.getCurrentIdentity()!!),
                    listOf(Uri.fromFile(file)))
                StubSession.waitFor("failed row: ${vm.outboxItems.value.map { it.status + ":" + it.errorMessage }}", 30_000) {
                    vm.outboxItems.value.any { it.status == "failed" }
                }
            }
            assertEquals(0, offersOf(stub, bobToken).size)
            // Bob's device is registered now; the failed row's resend (the outbox row's retry) reaches him.
            val failed = vm.outboxItems.value.single().fileRecordId
            vm.viewModelScope.launch { vm.fileRepository.resendOutboxItem(failed) }
            StubSession.waitFor("resent: ${vm.outboxItems.value.map { it.status + ":" + it.errorMessage }}", 30_000) {
                vm.outboxItems.value.none { it.fileRecordId == failed }
            }
            val offer = offersOf(stub, bobToken).single()
            assertEquals(listOf(offer["id"].asString to "sent"), vm.outboxItems.value.map { it.fileRecordId to it.status })
        } finally {
            stub.stop()
        }
    }

    @Test
    fun clearInboxAndOutboxHistory() {
        val stub = StubSession.start()
        try {
            val (bob, bobToken, _) = readyBob(stub)
            val email = "alice.clear@example.com"
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val aliceToken = StubSession.signIn(activity, stub, email).tokenStore.currentSession().deviceKey!!
            val vm = ViewModelProvider(activity)[FilesViewModel::class.java]
            sendToBob(stub, activity, vm, aliceToken, bob, bobToken, listOf("done.txt"))
            // Bob takes the file and acknowledges its download: Alice's outbox row is delivered.
            val id = offersOf(stub, bobToken).single()["id"].asString
            val claim = Request.Builder().url(stub.baseUrl() + "/manual-transfers/$id/accept")
                .post("{}".toRequestBody("application/json".toMediaType())).header("Authorization", "Bearer $bobToken")
                .header("X-PritaBex-Manual-Claim", Gson().toJson(mapOf("transferId" to id))).build()
            http.newCall(claim).execute().use { assertTrue(it.isSuccessful) }
            call(stub, "POST", "ack/$id", emptyMap<String, Any>(), bobToken).use { assertTrue(it.isSuccessful) }
            // Alice's laptop sends her phone a file: a row in her inbox.
            val laptopToken = StubSession.otherDevice(stub, email, "laptop000000000000000000000000c9")
            val upload = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("receiverDeviceId", vm.getCurrentIdentity()!!.deviceId)
                .addFormDataPart("file", "inbox.txt", "for the inbox".toRequestBody("application/octet-stream".toMediaType())).build()
            http.newCall(Request.Builder().url(stub.baseUrl() + "/manual-transfers").post(upload)
                .header("Authorization", "Bearer $laptopToken").build()).execute().use { assertTrue(it.isSuccessful) }
            StubSession.waitFor("inbox and delivered row: ${vm.files.value.size} ${vm.inboxHoldReason.value} ${vm.outboxItems.value.map { it.status }}", 30_000) {
                if (!vm.isRefreshing.value) vm.refresh(true)
                vm.files.value.isNotEmpty() && vm.outboxItems.value.any { it.status == "delivered" }
            }
            StubSession.waitFor("refresh done") { !vm.isRefreshing.value }
            // The Clear history buttons of the Inbox and the Outbox tabs, one after the other.
            val owner = vm.getCurrentIdentity()!!
            ClearHistoryAction(vm, FileHistoryClearIntent(0, owner), 0, mutableStateOf(null), mutableStateOf(null)).invoke()
            StubSession.waitFor("inbox cleared: ${vm.message.value} ${vm.files.value.size}") { vm.files.value.isEmpty() }
            ClearHistoryAction(vm, FileHistoryClearIntent(1, owner), 1, mutableStateOf(null), mutableStateOf(null)).invoke()
            // Finished rows leave; the account's sent list also names the laptop's send, still in flight, which stays.
            StubSession.waitFor("outbox cleared: ${vm.message.value} ${vm.activeOperations.keys} ${vm.outboxItems.value.map { it.status }}") {
                vm.outboxItems.value.none { it.fileRecordId == id }
            }
        } finally {
            stub.stop()
        }
    }

    @Test
    fun inboxDownloadsAndOpensASealedFile() {
        val stub = StubSession.start()
        try {
            val email = "inbox.open@example.com"
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            StubSession.signIn(activity, stub, email)
            val settings = ViewModelProvider(activity)[SettingsViewModel::class.java]
            // The account's first key set, as the contact screens make it, then the Settings reset.
            runBlocking { settings.fileRepository.e2eRepository.security.syncKeySet() }
            StubSession.waitFor("reset offered") { settings.uiState.value.canResetContactKeys }
            settings.confirmManualContactKeyReset()
            StubSession.waitFor("account key set", 30_000) {
                settings.uiState.value.contactKeysStatusMessage != null && !settings.uiState.value.resetContactKeysBusy
            }
            val vm = ViewModelProvider(activity)[FilesViewModel::class.java]
            val laptopToken = StubSession.otherDevice(stub, email, "laptop000000000000000000000000d4")
            val id = sealedFromLaptop(stub, vm, laptopToken, "notes.txt", "sealed for the inbox")
            StubSession.waitFor("inbox row: ${vm.inboxHoldReason.value}", 30_000) {
                if (!vm.isRefreshing.value) vm.refresh(true)
                vm.files.value.any { it.id == id }
            }
            // The row's Open: the download, decrypted into the inbox folder, then the viewer.
            var downloaded: Any? = null
            vm.downloadFile(id, null, activity, "notes.txt") { downloaded = it ?: "failed" }
            StubSession.waitFor("downloaded") { downloaded != null }
            val file = downloaded as File
            assertEquals("sealed for the inbox", file.readText())
            val started = org.robolectric.Shadows.shadowOf(activity)
            while (started.nextStartedActivity != null) Unit // the startup's permission request
            app.ui.remotefiles.openFile(activity, file, vm::setMessage)
            val view = started.nextStartedActivity
            assertEquals(android.content.Intent.ACTION_VIEW, view.action)
            assertEquals("sealed for the inbox", activity.contentResolver.openInputStream(view.data!!)!!.use { it.reader().readText() })
            // The relay hears of the delivery: the laptop's sent list says downloaded.
            val sent = call(stub, "GET", "manual-transfers/sent", null, laptopToken).use {
                Gson().fromJson(it.body!!.string(), Array<JsonObject>::class.java).toList()
            }
            assertEquals("downloaded", sent.single { it["id"].asString == id }["status"].asString)
        } finally {
            stub.stop()
        }
    }

    /** The laptop, an own device lent the account's key set the phone made, sends [text] sealed to this phone; returns its id. */
    private fun sealedFromLaptop(stub: StubServer, vm: FilesViewModel, token: String, name: String, text: String): String {
        val e2e = vm.fileRepository.e2eRepository
        val (scope, state, keys) = runBlocking(kotlinx.coroutines.Dispatchers.IO) {
            val scope = e2e.resolveScope()
            Triple(scope, e2e.syncLifetimeState(scope, false), e2e.loadLocalKeySet(scope))
        }
        val phoneKey = Base64.getDecoder().decode(state.devicePublicKey)
        val now = System.currentTimeMillis() / 1000
        val op = java.util.UUID.randomUUID().toString()
        val context = ManualTransferContext(1, scope.relay, op, scope.participant,
            ManualTransferCrypto.senderDeviceId(scope.relay, scope.participant, "laptop000000000000000000000000d4", op), scope.participant,
            scope.device, keys.publicKeySet.keySetId, ManualTransferCrypto.toHex(keys.publicKeySet.hash()), state.root.epoch,
            state.root.keySetId, state.root.keySetHash, state.root.epoch, ManualTransferCrypto.toHex(ManualTransferCrypto.sha256(phoneKey)),
            state.deviceKeyRevision, "", -1, now, now + 86_400, name)
        val plain = File.createTempFile("plain", ".txt").apply { writeText(text) }
        val wire = File.createTempFile("wire", ".tbm1")
        val manifest = ManualTransferEncryptedManifest(plain.length(), ManualTransferCrypto.toHex(ManualTransferCrypto.sha256(plain.readBytes())), null)
        val envelope = java.io.FileInputStream(plain).use { input -> FileOutputStream(wire).use { out ->
            ManualTransferCrypto.buildEnvelope(input, manifest, out, context, phoneKey, keys) {} } }
        val body = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM).addFormDataPart("receiverDeviceId", scope.device)
            .addFormDataPart("file", name, wire.readBytes().toRequestBody("application/octet-stream".toMediaType()))
            .addFormDataPart("e2e", Gson().toJson(envelope)).build()
        return http.newCall(Request.Builder().url(stub.baseUrl() + "/manual-transfers").post(body).header("Authorization", "Bearer $token").build())
            .execute().use { Gson().fromJson(it.body!!.string(), JsonObject::class.java)["id"].asString }
    }

    @Test
    fun acceptOneContactOfferAndDeclineAnotherInTheApp() {
        val stub = StubSession.start()
        try {
            val (bob, bobToken, _) = readyBob(stub)
            // Alice sends Bob two files from this app; then Bob signs in on it, with his account keys in its key store.
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val aliceToken = StubSession.signIn(activity, stub, "alice.offer@example.com").tokenStore.currentSession().deviceKey!!
            val picked = sendToBob(stub, activity, ViewModelProvider(activity)[FilesViewModel::class.java], aliceToken, bob, bobToken,
                listOf("gift.txt", "nope.txt"))
            // The same install, opened again: its sign-in screen (a fresh one) drops Alice's session for Bob's.
            val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            StubSession.signIn(again, stub, "bob.files@example.com")
            ClipboardKeySetStore(again, null).storeKeySet(bobLocal)
            val vm = ViewModelProvider(again)[FilesViewModel::class.java]

            // The Inbox lists both offers; Accept on one, Decline on the other.
            StubSession.waitFor("offers listed: ${vm.message.value}", 30_000) { vm.incomingFiles.value.size == 2 }
            val (gift, nope) = vm.incomingFiles.value
            tapOffer(vm, OfferButtonAction(0, vm, ContactFileOffer(gift, vm.getCurrentIdentity()!!))) {
                vm.files.value.any { it.id == gift.id }
            }
            tapOffer(vm, OfferButtonAction(1, vm, ContactFileOffer(nope, vm.getCurrentIdentity()!!))) {
                vm.incomingFiles.value.isEmpty()
            }
            assertEquals(0, offersOf(stub, bobToken).size)
            val sent = call(stub, "GET", "manual-transfers/sent", null, aliceToken).use {
                Gson().fromJson(it.body!!.string(), Array<JsonObject>::class.java).toList()
            }
            assertEquals(mapOf(gift.id to "accepted", nope.id to "declined"), sent.associate { it["id"].asString to it["status"].asString })
            // The accepted file opens from the inbox, decrypted, byte for byte.
            var opened: Any? = null
            vm.downloadFile(gift.id, null, again, gift.originalFileName) { opened = it ?: "failed" }
            StubSession.waitFor("opened: ${vm.message.value}", 30_000) { opened != null }
            assertTrue("${gift.originalFileName}: $opened", (opened as File).readText() in picked.map { it.readText() })
        } finally {
            stub.stop()
        }
    }

    /** Taps an offer's button once the screen holds no other files operation (a refresh), and waits for its answer. */
    private fun tapOffer(vm: FilesViewModel, button: OfferButtonAction, done: () -> Boolean) {
        // The screen's first refresh finishes only as the main looper's clock moves on.
        StubSession.waitFor("screen idle: ${vm.activeOperations.keys}", 30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); vm.activeOperations.isEmpty() }
        button()
        StubSession.waitFor("offer answered: ${vm.message.value}", 30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); done() }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}

/**
 * Robolectric opens paths through RandomAccessFile, which cannot open a directory; the app opens its
 * staging directories only to fsync a rename (a no-op here).
 */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
class DirectoryOpeningLinux : ShadowLinux() {
    @Implementation
    public override fun open(path: String, flags: Int, mode: Int): FileDescriptor =
        if (File(path).isDirectory) FileDescriptor() else super.open(path, flags, mode)
}
