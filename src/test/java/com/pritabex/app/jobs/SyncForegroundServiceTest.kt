package com.pritabex.app.jobs

import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import app.clipboard2.LeaseHelper
import com.pritabex.app.FakeAndroidKeyStore
import com.pritabex.app.MainActivity
import com.pritabex.app.PritaBexApp
import com.pritabex.app.StubSession
import com.pritabex.app.service.SyncForegroundService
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

/**
 * SyncForegroundService: signed in on the stub, a transfer lease taken through the app's
 * LeaseHelper sends the service its start intent; the intents the app sends (start_upload,
 * update_progress, stop; start_download, stop_owner) are handed to the service as Android would.
 */
@RunWith(RobolectricTestRunner::class)
class SyncForegroundServiceTest {
    @Test
    fun startProgressAndStopByActions() {
        val stub = StubSession.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            StubSession.signIn(activity, stub, "fgs@example.com")
            val app = RuntimeEnvironment.getApplication() as PritaBexApp
            val store = app.tokenStore
            val session = store.validSessionOf()!!

            val upload = LeaseHelper.acquireLease(app, store, session, "report.pdf")!!
            val start = shadowOf(app).nextStartedService
            assertEquals(SyncForegroundService.ACTION_START_UPLOAD, start.action)
            val controller = Robolectric.buildService(SyncForegroundService::class.java, start).create().startCommand(0, 1)
            val service = controller.get()
            val shown = shadowOf(service).lastForegroundNotification
            assertEquals("Uploading file", shown.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString())

            LeaseHelper.updateLease(app, store, upload, 40)
            controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            val progress = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)
            assertEquals(40, progress.extras.getInt(NotificationCompat.EXTRA_PROGRESS))

            LeaseHelper.stopTransfer(app, upload)
            val stop = shadowOf(app).nextStartedService
            assertEquals(SyncForegroundService.ACTION_STOP, stop.action)
            controller.withIntent(stop).startCommand(0, 3)
            assertTrue(shadowOf(service).isForegroundStopped)
            assertEquals(3, shadowOf(service).stopSelfResultId)

            LeaseHelper.acquireLease(app, store, session, "photo.jpg")
            // The lease's start intent, sent as a download's (the two actions share one path).
            val startDownload = shadowOf(app).nextStartedService.setAction(SyncForegroundService.ACTION_START_DOWNLOAD)
            controller.withIntent(startDownload).startCommand(0, 4)
            assertFalse(shadowOf(service).isForegroundStopped)
            SyncForegroundService.stop(app, session)
            val stopOwner = shadowOf(app).nextStartedService
            assertEquals("stop_owner", stopOwner.action)
            controller.withIntent(stopOwner).startCommand(0, 5)
            assertTrue(shadowOf(service).isForegroundStopped)
            assertEquals(5, shadowOf(service).stopSelfResultId)
            controller.destroy()
        } finally { stub.stop() }
    }

    companion object {
        @JvmStatic @BeforeClass fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}
