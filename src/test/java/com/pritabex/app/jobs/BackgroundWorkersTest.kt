package com.pritabex.app.jobs

import android.Manifest
import android.app.NotificationManager
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import android.os.Looper
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.lifecycle.ViewModelProvider
import app.startup.AppComponent
import app.ui.settings.SettingsViewModel
import com.pritabex.app.FakeAndroidKeyStore
import com.pritabex.app.MainActivity
import com.pritabex.app.PritaBexApp
import com.pritabex.app.StubSession
import com.pritabex.app.service.AutoDownloadWorker
import com.pritabex.app.service.ManualTransferWorker
import com.pritabex.app.service.NotificationActionReceiver
import com.pritabex.app.service.NotificationActionWorker
import com.pritabex.app.service.VerifiedPushWorker
import com.google.gson.Gson
import com.pritabex.app.data.clipboard.ManualTransferContext
import com.pritabex.app.data.clipboard.ManualTransferEncryptedManifest
import app.clipboard.ManualTransferCrypto
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Base64
import kotlinx.coroutines.runBlocking
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * The workers besides SyncWorker: each built by the app's WorkManager configuration (its
 * HiltWorkerFactory, as WorkManager builds it; work-testing is not served here) and run signed in
 * against the stub, with a second install of the account played by plain HTTP calls.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DirectoryOpeningLinux::class])
class BackgroundWorkersTest {
    private val laptop = "laptop0000000000000000000000000b"

    private fun signedIn(stub: StubServer, email: String): Pair<PritaBexApp, String> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StubSession.signIn(activity, stub, email)
        return (RuntimeEnvironment.getApplication() as PritaBexApp) to StubSession.otherDevice(stub, email, laptop)
    }

    /** Signs in; the account's only device makes the account's file keys (contact keys, then the Settings reset) and the reset ends. */
    private fun keyedPhone(stub: StubServer, email: String): PritaBexApp {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StubSession.signIn(activity, stub, email)
        val app = RuntimeEnvironment.getApplication() as PritaBexApp
        val settings = ViewModelProvider(activity)[SettingsViewModel::class.java]
        // The account's first key set, as the contact screens make it, then the Settings reset.
        runBlocking { settings.fileRepository.e2eRepository.security.syncKeySet() }
        StubSession.waitFor("reset offered") { settings.uiState.value.canResetContactKeys }
        settings.confirmManualContactKeyReset()
        val phoneToken = app.tokenStore.currentSession().deviceKey!!
        StubSession.waitFor("account key set", 30_000) {
            settings.uiState.value.contactKeysStatusMessage != null && !settings.uiState.value.resetContactKeysBusy &&
                runCatching { StubSession.call(stub, "GET", "contact-clipboard/v1/me/keyset", null, phoneToken) }.isSuccess
        }
        return app
    }

    private fun <W : ListenableWorker> build(app: PritaBexApp, type: Class<W>, input: Data = Data.EMPTY): W {
        val factory = app.workManagerConfiguration.workerFactory
        val executor = Executors.newSingleThreadExecutor()
        val params = WorkerParameters(UUID.randomUUID(), input, listOf(type.name), WorkerParameters.RuntimeExtras(),
            0, 0, executor, Dispatchers.Default, WorkManagerTaskExecutor(executor), factory,
            { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") })
        return type.cast(factory.createWorkerWithDefaultFallback(app, type.name, params))!!
    }

    @OptIn(DelicateCoroutinesApi::class)
    private fun run(worker: CoroutineWorker): ListenableWorker.Result {
        val run = GlobalScope.async(Dispatchers.IO) { worker.doWork() }
        StubSession.waitFor(worker.javaClass.simpleName) { run.isCompleted }
        return run.getCompleted()
    }

    /** The laptop sends [name] to this phone as a plain single transfer; returns its transfer id. */
    private fun sendFileFromLaptop(stub: StubServer, token: String, phone: String, name: String, bytes: ByteArray = "hello file".toByteArray(), envelope: String? = null): String {
        val boundary = "b0undary"
        val body = "--$boundary\r\nContent-Disposition: form-data; name=\"receiverDeviceId\"\r\n\r\n$phone\r\n" +
            "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n"
        val tail = (envelope?.let { "\r\n--$boundary\r\nContent-Disposition: form-data; name=\"e2e\"\r\n\r\n$it" } ?: "") + "\r\n--$boundary--\r\n"
        val c = URL(stub.baseUrl() + "/manual-transfers").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer $token")
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        c.outputStream.use { it.write(body.toByteArray()); it.write(bytes); it.write(tail.toByteArray()) }
        val text = c.inputStream.bufferedReader().readText()
        return Regex("\"(?:id|transferId)\"\\s*:\\s*\"([^\"]+)\"").find(text)!!.groupValues[1]
    }

    /**
     * The laptop sends [text] to this phone sealed end to end, as an own device holding the account's
     * key set would (the phone made it as the account's first device; the test lends it to the
     * laptop): the envelope to the phone's device key, posted with the wire bytes.
     */
    private fun sealedFileFromLaptop(stub: StubServer, app: PritaBexApp, token: String, name: String, text: String): String {
        val e2e = (app.generatedComponent() as AppComponent).manualTransferE2eRepositoryProvider.get()
        val (scope, state, keys) = runBlocking(Dispatchers.IO) {
            val scope = e2e.resolveScope()
            Triple(scope, e2e.syncLifetimeState(scope, false), e2e.loadLocalKeySet(scope))
        }
        val phoneKey = Base64.getDecoder().decode(state.devicePublicKey)
        val now = System.currentTimeMillis() / 1000
        val op = UUID.randomUUID().toString()
        val context = ManualTransferContext(1, scope.relay, op, scope.participant,
            ManualTransferCrypto.senderDeviceId(scope.relay, scope.participant, laptop, op), scope.participant, scope.device,
            keys.publicKeySet.keySetId, ManualTransferCrypto.toHex(keys.publicKeySet.hash()), state.root.epoch,
            state.root.keySetId, state.root.keySetHash, state.root.epoch, ManualTransferCrypto.toHex(ManualTransferCrypto.sha256(phoneKey)),
            state.deviceKeyRevision, "", -1, now, now + 86_400, name)
        val plain = File.createTempFile("plain", ".txt").apply { writeText(text) }
        val wire = File.createTempFile("wire", ".tbm1")
        val manifest = ManualTransferEncryptedManifest(plain.length(), ManualTransferCrypto.toHex(ManualTransferCrypto.sha256(plain.readBytes())), null)
        val envelope = FileInputStream(plain).use { input -> FileOutputStream(wire).use { out ->
            ManualTransferCrypto.buildEnvelope(input, manifest, out, context, phoneKey, keys) {} } }
        return sendFileFromLaptop(stub, token, scope.device, name, wire.readBytes(), Gson().toJson(envelope))
    }

    @Test
    fun autoDownloadWorkerDownloadsASealedFile() {
        val stub = StubSession.start()
        try {
            val app = keyedPhone(stub, "autodl@example.com")
            val token = StubSession.otherDevice(stub, "autodl@example.com", laptop)
            app.tokenStore.prefs.edit().putBoolean("auto_download_incoming_files", true).commit()
            val id = sealedFileFromLaptop(stub, app, token, "notes.txt", "sealed on the laptop")
            val result = run(build(app, AutoDownloadWorker::class.java))
            val files = (app.generatedComponent() as AppComponent).manualTransferRepositoryProvider.get().files.value
            println("auto download: result=$result files=${files.map { it.id to it.localPath }}")
            assertEquals(ListenableWorker.Result.success(), result)
            assertEquals("sealed on the laptop", File(files.single { it.id == id }.localPath!!).readText())
        } finally { stub.stop() }
    }

    @Test
    fun manualTransferWorkerGeneralSync() {
        val stub = StubSession.start()
        try {
            val (app, token) = signedIn(stub, "manual@example.com")
            val id = sendFileFromLaptop(stub, token, app.tokenStore.getIdentity()!!.deviceId, "report.txt")
            ManualTransferWorker.sharedRequest = null
            val result = run(build(app, ManualTransferWorker::class.java))
            val files = (app.generatedComponent() as AppComponent).manualTransferRepositoryProvider.get().files.value
            println("manual transfer: result=$result files=${files.map { it.id }}")
            assertEquals(ListenableWorker.Result.success(), result)
            assertTrue(files.any { it.id == id })
        } finally { stub.stop() }
    }

    /**
     * The laptop sends a sealed file; the incoming-file notification's save action (its pending intent
     * to NotificationActionReceiver) enqueues NotificationActionWorker, which runs with that work's
     * input and saves the plaintext.
     */
    @Test
    fun notificationActionWorkerSavesASealedFile() {
        val stub = StubSession.start()
        try {
            val app = keyedPhone(stub, "action@example.com")
            val component = app.generatedComponent() as AppComponent
            val token = StubSession.otherDevice(stub, "action@example.com", laptop)
            val id = sealedFileFromLaptop(stub, app, token, "save.txt", "saved from the notification")
            run(build(app, ManualTransferWorker::class.java))
            val owner = app.tokenStore.getIdentity()!!
            component.notificationHelperProvider.get().createActionPendingIntent(NotificationActionReceiver.ACTION_SAVE_FILE, id, owner).send()
            shadowOf(Looper.getMainLooper()).idle()
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(
                "notification_action_${owner.epoch}_${NotificationActionReceiver.ACTION_SAVE_FILE}_any_$id").get().single()
            val input = runBlocking(Dispatchers.IO) { WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(work.id.toString())!!.input }
            val result = run(build(app, NotificationActionWorker::class.java, input))
            val files = component.manualTransferRepositoryProvider.get().files.value
            println("notification action: result=$result files=${files.map { it.id to it.localPath }}")
            assertEquals(ListenableWorker.Result.success(), result)
            assertEquals("saved from the notification", File(files.single { it.id == id }.localPath!!).readText())
        } finally { stub.stop() }
    }

    @Test
    fun verifiedPushWorkerPostsTheClipNotification() {
        val stub = StubSession.start()
        try {
            val (app, token) = signedIn(stub, "push@example.com")
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            val clip = StubSession.call(stub, "POST", "clipboard/publish", """{"text":"pushed clip","contentType":"text/plain"}""", token)
            val session = app.tokenStore.validSessionOf()!!
            val input = Data.Builder().putString("verified_push_type", "incoming_clip")
                .putString("verified_push_event", clip["eventId"].asLong.toString())
                .putString("verified_push_relay", session.serverUrl)
                .putString("verified_push_account", session.accessToken)
                .putString("verified_push_device", session.sessionId)
                .putString("verified_push_folder", session.userId)
                .putLong("verified_push_epoch", session.createdAt).build()
            val result = run(build(app, VerifiedPushWorker::class.java, input))
            val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            println("verified push: result=$result posted=${posted.map { it.extras.getCharSequence("android.title") }}")
            assertEquals(ListenableWorker.Result.success(), result)
            assertTrue(posted.isNotEmpty())
        } finally { stub.stop() }
    }

    companion object {
        @JvmStatic @BeforeClass fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}

/** Robolectric's Os.open refuses directories; the app opens its transfer directories to fsync them, as Linux allows. */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
class DirectoryOpeningLinux : ShadowLinux() {
    @Implementation
    public override fun open(path: String, flags: Int, mode: Int): FileDescriptor =
        if (File(path).isDirectory) FileDescriptor() else super.open(path, flags, mode)
}
