package com.pritabex.app.jobs

import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.startup.AppComponent
import com.pritabex.app.FakeAndroidKeyStore
import com.pritabex.app.MainActivity
import com.pritabex.app.PritaBexApp
import com.pritabex.app.StubSession
import com.pritabex.app.service.SyncWorker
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

/**
 * SyncWorker built as WorkManager builds it (the app's WorkManager configuration, i.e. its
 * HiltWorkerFactory; work-testing is not on the class path) and run against the stub, signed in.
 */
@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    @OptIn(DelicateCoroutinesApi::class)
    @Test
    fun syncWorkerRefreshesDevicesAndRecordsDelivery() {
        val stub = StubSession.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            StubSession.signIn(activity, stub, "sync@example.com")
            val app = RuntimeEnvironment.getApplication() as PritaBexApp
            // Signing in starts the background work: the periodic sync and one sync now.
            val work = WorkManager.getInstance(app)
            StubSession.waitFor("sync scheduled") { listOf("pritabex_sync", "pritabex_sync_immediate").all { work.getWorkInfosForUniqueWork(it).get().isNotEmpty() } }
            val factory = app.workManagerConfiguration.workerFactory
            val executor = Executors.newSingleThreadExecutor()
            val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(),
                0, 0, executor, Dispatchers.Default, WorkManagerTaskExecutor(executor), factory,
                { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") })
            val worker = factory.createWorkerWithDefaultFallback(app, SyncWorker::class.java.name, params) as SyncWorker
            val before = System.currentTimeMillis()
            val run = GlobalScope.async(Dispatchers.IO) { worker.doWork() }
            StubSession.waitFor("sync worker") { run.isCompleted }
            assertEquals(ListenableWorker.Result.success(), run.getCompleted())
            val devices = (app.generatedComponent() as AppComponent).deviceRepositoryProvider.get().devices
            println("sync worker: devices=${devices.value} lastBackgroundDeliveryAt=${app.tokenStore.lastBackgroundDeliveryAt}")
            // Waited for: the main screen's own refresh, running beside the worker, may publish the
            // stored list for a moment before its fetch lands.
            StubSession.waitFor("this device listed") { devices.value.any { it.isCurrentDevice } }
            assertTrue(app.tokenStore.lastBackgroundDeliveryAt >= before)
        } finally { stub.stop() }
    }

    companion object {
        @JvmStatic @BeforeClass fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}
