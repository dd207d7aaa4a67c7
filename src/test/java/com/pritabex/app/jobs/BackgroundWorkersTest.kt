package com.pritabex.app.jobs

import android.Manifest
import android.app.NotificationManager
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.startup.AppComponent
import com.pritabex.app.FakeAndroidKeyStore
import com.pritabex.app.MainActivity
import com.pritabex.app.PritaBexApp
import com.pritabex.app.StubSession
import com.pritabex.app.service.AutoDownloadWorker
import com.pritabex.app.service.ManualTransferWorker
import com.pritabex.app.service.NotificationActionReceiver
import com.pritabex.app.service.NotificationActionWorker
import com.pritabex.app.service.VerifiedPushWorker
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
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * Issue 16, the workers besides SyncWorker: each built by the app's WorkManager configuration (its
 * HiltWorkerFactory, as WorkManager builds it; work-testing is not served here) and run signed in
 * against the stub, with a second install of the account played by plain HTTP calls.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundWorkersTest {
    private val laptop = "laptop0000000000000000000000000b"

    private fun signedIn(stub: StubServer, email: String): Pair<PritaBexApp, String> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StubSession.signIn(activity, stub, email)
        return (RuntimeEnvironment.getApplication() as PritaBexApp) to StubSession.otherDevice(stub, email, laptop)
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
    private fun sendFileFromLaptop(stub: StubServer, token: String, phone: String, name: String): String {
        val boundary = "b0undary"
        val body = "--$boundary\r\nContent-Disposition: form-data; name=\"receiverDeviceId\"\r\n\r\n$phone\r\n" +
            "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\n" +
            "Content-Type: text/plain\r\n\r\nhello file\r\n--$boundary--\r\n"
        val c = URL(stub.baseUrl() + "/manual-transfers").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer $token")
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        c.outputStream.use { it.write(body.toByteArray()) }
        val text = c.inputStream.bufferedReader().readText()
        return Regex("\"(?:id|transferId)\"\\s*:\\s*\"([^\"]+)\"").find(text)!!.groupValues[1]
    }

    /**
     * The laptop, played over HTTP, can't seal a transfer end to end (that needs the app's own
     * manual-transfer key sets), so the stub holds no envelope for it: the app takes the row into the
     * inbox, refuses to store the unsealed payload and asks WorkManager to retry.
     */
    @Test
    fun autoDownloadWorkerSyncsTheInboxAndRetriesAnUnsealedFile() {
        val stub = StubSession.start()
        try {
            val (app, token) = signedIn(stub, "autodl@example.com")
            app.tokenStore.prefs.edit().putBoolean("auto_download_incoming_files", true).commit()
            val id = sendFileFromLaptop(stub, token, app.tokenStore.getIdentity()!!.deviceId, "notes.txt")
            val result = run(build(app, AutoDownloadWorker::class.java))
            val files = (app.generatedComponent() as AppComponent).manualTransferRepositoryProvider.get().files.value
            println("auto download: result=$result files=${files.map { it.id to it.localPath }}")
            assertTrue(files.any { it.id == id && it.localPath == null })
            assertEquals(ListenableWorker.Result.retry(), result)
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

    /** The save action for the same kind of unsealed transfer: the owner checks pass, the save fails. */
    @Test
    fun notificationActionWorkerSaveOfAnUnsealedFileFails() {
        val stub = StubSession.start()
        try {
            val (app, token) = signedIn(stub, "action@example.com")
            val owner = app.tokenStore.getIdentity()!!
            val id = sendFileFromLaptop(stub, token, owner.deviceId, "save.txt")
            run(build(app, ManualTransferWorker::class.java))
            val input = Data.Builder().putString("action", NotificationActionReceiver.ACTION_SAVE_FILE)
                .putString("transfer_id", id)
                .putString(NotificationActionReceiver.EXTRA_OWNER_ACCOUNT, owner.accountId)
                .putString(NotificationActionReceiver.EXTRA_OWNER_DEVICE, owner.deviceId)
                .putString(NotificationActionReceiver.EXTRA_OWNER_RELAY, owner.relayUrl)
                .putLong(NotificationActionReceiver.EXTRA_OWNER_EPOCH, owner.epoch).build()
            val result = run(build(app, NotificationActionWorker::class.java, input))
            val files = (app.generatedComponent() as AppComponent).manualTransferRepositoryProvider.get().files.value
            println("notification action: result=$result files=${files.map { it.id to it.localPath }}")
            assertTrue(files.any { it.id == id && it.localPath == null })
            assertEquals(ListenableWorker.Result.failure(), result)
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
