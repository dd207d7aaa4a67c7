package com.pritabex.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.PackageManager
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import app.clipboard2.ItemSpec
import app.clipboard2.NotificationChannelSpecs
import app.clipboard3.Analytics
import app.clipboard3.SessionStore
import app.clipboard3.StoreSet
import app.startup.AppFlags
import app.startup.HiltApplication
import app.startup.StartedActivityTracker
import com.posthog.android.PostHogAndroid
import com.posthog.android.PostHogAndroidConfig
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import kotlin.concurrent.thread

/**
 * The application: its fields are filled by HiltApplication.onCreate through
 * PritaBexApp_GeneratedInjector before this class's own start-up runs.
 */
class PritaBexApp : HiltApplication(), Configuration.Provider {
    lateinit var workerFactory: HiltWorkerFactory

    lateinit var tokenStore: SessionStore

    lateinit var secureStoreWarmer: StoreSet

    // WorkManager's own initializer is removed from the manifest, so WorkManager asks for this
    // configuration and builds every worker through the Hilt worker factory.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(workerFactory).build()

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(StartedActivityTracker())
        AppFlags.ready = true
        SentryAndroid.init(this) { options -> configureSentry(options) }
        startAnalytics()
        createNotificationChannels()
        warmSecureStores()
    }

    /** Origin the analytics capture calls go to: the configured one, else the stored server's. */
    fun analyticsBaseUrl(): String? = Analytics.resolveHost(tokenStore.apiBaseUrl())

    private fun startAnalytics() {
        val apiKey = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(POSTHOG_API_KEY)
        // The stored server lives in the encrypted store, which is not opened on the main thread
        // here; the default origin is configured and analyticsBaseUrl() gives the stored one later.
        val config = PostHogAndroidConfig(apiKey.orEmpty(), Analytics.resolveHost(null))
        config.captureApplicationLifecycleEvents = false
        config.captureScreenViews = false
        config.captureDeepLinks = false
        PostHogAndroid.setup(this, config)
    }

    private fun createNotificationChannels() {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        for (spec in NotificationChannelSpecs.channels) {
            spec as ItemSpec
            val channel = NotificationChannel(spec.id, getString(spec.nameRes), spec.importance)
            channel.description = getString(spec.descriptionRes)
            manager.createNotificationChannel(channel)
        }
    }

    // Opening the encrypted stores touches the Android keystore, which is slow; each is opened once
    // off the main thread so the first screen does not wait for it.
    private fun warmSecureStores() {
        val stores = secureStoreWarmer
        thread(name = "secure-store-warmup", isDaemon = true) {
            listOf(stores.deviceKeys, stores.custody, stores.trust, stores.journal, stores.fileApproval)
                .forEach { store -> runCatching { store.get() } }
        }
    }

    companion object {
        private const val POSTHOG_API_KEY = "com.posthog.api_key"

        @JvmStatic
        fun configureSentry(options: SentryAndroidOptions) {
            options.isSendDefaultPii = false
            options.isAttachScreenshot = false
            options.isAttachViewHierarchy = false
        }
    }
}
