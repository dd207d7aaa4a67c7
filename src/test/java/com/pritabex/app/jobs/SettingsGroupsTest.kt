package com.pritabex.app.jobs

import android.app.Activity
import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.clipboard3.Analytics
import app.ui.settings.BackgroundDeliveryState
import app.ui.settings.SettingsViewModel
import com.foldpair.app.BuildConfig
import com.foldpair.app.R
import com.pritabex.app.data.repository.ContactClipboardSecurityOperation
import com.pritabex.app.FakeAndroidKeyStore
import com.pritabex.app.MainActivity
import com.pritabex.app.PritaBexApp
import com.pritabex.app.StubSession
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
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
import stubserver.StubServer

/**
 * The settings groups other than the plan (SettingsPlanTest): signed in against the stub,
 * the settings screen opens from the app's start (the top bar's settings button), each setting is
 * changed through the view model its row calls, and a restarted activity's view model reads it back.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsGroupsTest {
    @Test
    fun accountShowsEmailAndRenamesDevice() = session("account@example.com") { _, vm ->
        assertEquals("account@example.com", vm.uiState.value.accountEmail)
        vm.showDeviceNameDialog()
        vm.updateDeviceNameDraft("  Kitchen phone  ")
        vm.saveDeviceName()
        StubSession.waitFor("rename") { !vm.uiState.value.showDeviceNameDialog || vm.uiState.value.deviceNameError != null }
        assertEquals(null, vm.uiState.value.deviceNameError)
        val listed = runBlocking { vm.api.getMyDevices() }.body()!!.devices
        assertTrue(listed.toString(), listed.any { it.deviceName == "Kitchen phone" })
        assertEquals("Kitchen phone", restart().uiState.value.deviceName)
    }

    @Test
    fun accountVerifiedEmailFromServer() = session("before@example.com") { stub, vm ->
        // Another device of the account links and verifies a new email on the stub.
        val laptop = StubSession.otherDevice(stub, "before@example.com", "laptop-verify")
        StubSession.call(stub, "POST", "auth/email/start", "{\"email\":\"after@example.com\",\"accountIntent\":\"link_email_to_guest\"}", laptop)
        StubSession.call(stub, "POST", "auth/email/verify", "{\"email\":\"after@example.com\",\"code\":\"" +
            stubserver.StubMail.emailCode(stub, "after@example.com") + "\",\"device\":{\"deviceId\":\"laptop-verify\"}}")
        // A settings screen opened now builds a new view model, which reads the verified email from me/quota.
        val activity = controller!!.get()
        val opened = ViewModelProvider.create(ViewModelStore(), activity.defaultViewModelProviderFactory, activity.defaultViewModelCreationExtras)[SettingsViewModel::class.java]
        StubSession.waitFor("verified email") { opened.uiState.value.accountEmail == "after@example.com" }
        assertTrue(vm.tokenStore.prefs.getBoolean("email_verified", false))
        assertEquals("after@example.com", restart().uiState.value.accountEmail)
    }

    @Test
    fun storageClearCacheEmptiesCacheDir() = session("storage@example.com") { _, vm ->
        val junk = File(app().cacheDir, "settings-junk/blob.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }
        vm.clearCache()
        StubSession.waitFor("cache cleared") { vm.uiState.value.cacheMessage != null }
        println("storage: ${vm.uiState.value.cacheMessage}")
        assertTrue(vm.uiState.value.cacheMessage!!.startsWith("Settings cache freed"))
        assertFalse(junk.exists())
    }

    @Test
    fun notificationsSwitchesStickAfterRestart() = session("notify@example.com") { _, vm ->
        assertFalse(vm.uiState.value.devicePresenceNotificationsEnabled)
        assertTrue(vm.uiState.value.hideNotificationContent)
        vm.setDevicePresenceNotificationsEnabled(true)
        vm.setHideNotificationContent(false)
        val again = restart().uiState.value
        assertTrue(again.devicePresenceNotificationsEnabled)
        assertFalse(again.hideNotificationContent)
    }

    @Test
    fun transfersWifiOnlyAndAutoDownloadScheduling() = session("transfers@example.com") { _, vm ->
        vm.setMobileDataAllowed(false)
        vm.setAutoDownloadIncomingFiles(true)
        val work = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("pritabex_auto_download").get()
        println("auto-download work: $work")
        assertTrue(work.toString(), work.any { it.constraints.requiredNetworkType == NetworkType.UNMETERED })
        val again = restart().uiState.value
        assertFalse(again.mobileDataAllowed)
        assertTrue(again.autoDownloadIncomingFiles)
    }

    @Test
    fun backgroundDeliveryCheckNowSchedulesSync() = session("delivery@example.com") { _, vm ->
        vm.checkBackgroundDeliveryNow()
        assertEquals(BackgroundDeliveryState.Running, vm.uiState.value.backgroundDeliveryState)
        val periodic = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("pritabex_sync").get()
        println("sync work: $periodic")
        assertTrue(periodic.toString(), periodic.any { it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.RUNNING })
        val again = restart()
        StubSession.waitFor("delivery status") { again.uiState.value.backgroundDeliveryState != BackgroundDeliveryState.NotScheduled }
        println("delivery: ${again.uiState.value.backgroundDeliveryState}")
    }

    @Test
    fun privacyAnalyticsOff() = session("privacy@example.com") { _, vm ->
        assertTrue(vm.uiState.value.analyticsEnabled)
        vm.setAnalyticsEnabled(false)
        assertFalse(Analytics.enabled)
        assertFalse(restart().uiState.value.analyticsEnabled)
    }

    @Test
    fun privacySharePresenceOffReachesStub() = session("presence@example.com") { stub, vm ->
        assertTrue(vm.uiState.value.sharePresenceEnabled)
        vm.setSharePresence(false)
        StubSession.waitFor("presence saved") { !vm.uiState.value.sharePresenceSaving }
        assertEquals(null, vm.uiState.value.sharePresenceError)
        val token = vm.tokenStore.prefs.getString("access_token", null)
        assertFalse(StubSession.call(stub, "GET", "me/contacts", null, token).get("sharePresence").asBoolean)
        assertFalse(restart().uiState.value.sharePresenceEnabled)
    }

    @Test
    fun supportCopiesDiagnostics() = session("support@example.com") { _, vm ->
        vm.copySupportDiagnostics()
        assertTrue(vm.uiState.value.diagnosticsCopied)
        val clip = app().getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        println("diagnostics:\n$clip")
        assertTrue(clip, clip.startsWith("Foldpair Android diagnostics") && "Server host: localhost" in clip && "Signed in: true" in clip)
    }

    @Test
    fun dangerResetContactKeysRekeysOnStub() = session("keys@example.com") { stub, vm ->
        // The account's first key set, as the contact screens make it.
        val first = runBlocking { vm.fileRepository.e2eRepository.security.syncKeySet() }
        assertTrue(first.toString(), first is ContactClipboardSecurityOperation.Success)
        val token = vm.tokenStore.prefs.getString("access_token", null)
        val before = StubSession.call(stub, "GET", "contact-clipboard/v1/me/keyset", null, token)
        StubSession.waitFor("reset offered") { vm.uiState.value.canResetContactKeys }
        vm.promptManualContactKeyReset()
        assertTrue(vm.uiState.value.showResetContactKeysDialog)
        vm.confirmManualContactKeyReset()
        StubSession.waitFor("reset done") { !vm.uiState.value.resetContactKeysBusy }
        println("contact keys: ${vm.uiState.value.contactKeysStatusMessage}")
        assertEquals(app().getString(R.string.settings_contact_keys_replaced), vm.uiState.value.contactKeysStatusMessage)
        val after = StubSession.call(stub, "GET", "contact-clipboard/v1/me/keyset", null, token)
        assertEquals("current", after.get("state").asString)
        assertTrue("$before -> $after", after.get("grantEpoch").asLong > before.get("grantEpoch").asLong)
    }

    private var controller: org.robolectric.android.controller.ActivityController<MainActivity>? = null

    private fun session(email: String, body: (StubServer, SettingsViewModel) -> Unit) {
        val stub = StubSession.start()
        try {
            controller = StubSession.launched(Robolectric.buildActivity(MainActivity::class.java).setup())
            val activity = controller!!.get()
            StubSession.signIn(activity, stub, email)
            openSettings(activity)
            body(stub, ViewModelProvider(activity)[SettingsViewModel::class.java])
        } finally { stub.stop() }
    }

    /** Closes the activity and starts a new one (new view models reading the same stored settings). */
    private fun restart(): SettingsViewModel {
        controller!!.pause().stop().destroy()
        controller = StubSession.launched(Robolectric.buildActivity(MainActivity::class.java).setup())
        openSettings(controller!!.get())
        return ViewModelProvider(controller!!.get())[SettingsViewModel::class.java]
    }

    private fun app() = RuntimeEnvironment.getApplication() as PritaBexApp

    private fun nodes(activity: Activity): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(v: View) {
            if (v is ViewRootForTest) out += v.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    private fun texts(activity: Activity) =
        nodes(activity).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Runs the main looper with its clock moved on, so Compose frames (lazy rows, layout) happen. */
    private fun settle() = repeat(5) { frame() }

    private fun frame() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }

    private fun waitForText(activity: Activity, match: (String) -> Boolean): List<String> {
        var texts = emptyList<String>()
        try { StubSession.waitFor("text on screen") { frame(); texts = texts(activity); texts.any(match) } }
        catch (e: AssertionError) { throw AssertionError("not on screen: $texts", e) }
        return texts
    }

    /** Taps the top bar's settings (profile) button of the main screen and waits for the settings screen. */
    private fun openSettings(activity: Activity): List<String> {
        StubSession.waitFor("main screen") { frame(); nodes(activity).any { it.config.getOrNull(SemanticsProperties.TestTag) == "profile_settings" } }
        nodes(activity).first { it.config.getOrNull(SemanticsProperties.TestTag) == "profile_settings" }
            .config[SemanticsActions.OnClick].action!!.invoke()
        return waitForText(activity) { it == "Settings title" }
    }

    @After fun endActivities() = StubSession.endActivities()

    companion object {
        @JvmStatic @BeforeClass fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}
