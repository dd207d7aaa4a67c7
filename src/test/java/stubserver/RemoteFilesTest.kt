package stubserver

import androidx.lifecycle.ViewModelProvider
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsActions
import app.ui.components.BillingPeriod
import app.ui.remotefiles.DeviceListState
import app.ui.remotefiles.FileListState
import app.ui.remotefiles.RemoteBrowseViewModel
import app.ui.remotefiles.openFile
import app.ui.sharedfolder.BrowseViewModel
import app.ui.sharedfolder.EntryClickAction
import app.ui.sharedfolder.ListingState
import com.foldpair.app.R
import com.pritabex.app.AppStartTest
import com.pritabex.app.FakeAndroidKeyStore
import com.pritabex.app.MainActivity
import com.pritabex.app.StubSession
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Remote files, from the app's start against the in-process stub, which serves a temp
 * folder as the account's computer: a free account meets the plan gate and its upgrade fails
 * (billing answers unpaid); with the account set paid here (test code only) the remote view model
 * lists the computer, browses into a folder and downloads a file byte-identical and opens it; the
 * shared-folder browser lists the account's folder on that computer, opens a folder and shares a file.
 * On the Remote tab a free account's tap on the computer shows the refusal and its upgrade dialog.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteFilesTest {
    @Test
    fun planGateThenBrowseAndDownload() {
        val root = Files.createTempDirectory("browse-root")
        val bytes = ByteArray(300_000) { (it * 31 % 251).toByte() }
        Files.createDirectories(root.resolve("docs"))
        Files.write(root.resolve("docs/report.bin"), bytes)
        val stub = StubServer.start(0, root)
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val email = "remote@example.com"
            StubSession.signIn(activity, stub, email)
            val vm = ViewModelProvider(activity)[RemoteBrowseViewModel::class.java]

            vm.loadDevices()
            StubSession.waitFor("plan gate") { vm.loadingSource.value }
            var upgrade = ""
            vm.purchasePro(BillingPeriod.values().first(), { upgrade = it }, { upgrade = "failed" }, {})
            StubSession.waitFor("upgrade answered") { upgrade.isNotEmpty() }
            assertEquals("failed", upgrade)

            synchronized(stub.store) { stub.store.accountByEmail(email)!!.paid = true }
            vm.loadDevices()
            StubSession.waitFor("devices") { !vm.loadingSource.value && vm.state.value is DeviceListState }
            val computer = (vm.state.value as DeviceListState).devices.single { it.deviceId == BrowseRoutes.peerId(stub.store.accountByEmail(email)!!) }
            vm.selectDevice(computer, vm.state.value.actionToken!!)
            StubSession.waitFor("root listing") { (vm.state.value as? FileListState)?.device == computer }
            val docs = (vm.state.value as FileListState).entries.single()
            assertTrue(docs.isDirectory)
            vm.navigateInto(docs)
            StubSession.waitFor("docs listing") { (vm.state.value as? FileListState)?.crumbs?.size == 1 }
            val report = (vm.state.value as FileListState).entries.single()
            assertEquals("report.bin", report.name)
            // A tap downloads the file and opens it through the app's FileProvider, as the screen does.
            vm.downloadFile(report) { openFile(activity, it) { e -> throw AssertionError(e) } }
            val view = started(activity, Intent.ACTION_VIEW) { vm.error.value }
            assertArrayEquals(bytes, read(activity, view.data!!))
            // Once the download ends, its row no longer shows as being fetched.
            StubSession.waitFor("fetch cleared") { vm.selectedDeviceSource.value == null }

            // The shared-folder browser finds the computer serving the account's folder, lists it,
            // opens a folder and shares a file from it.
            val folderId = synchronized(stub.store) { stub.store.defaultFolder(stub.store.accountByEmail(email)!!).id }
            val browser = ViewModelProvider(activity)[BrowseViewModel::class.java]
            browser.open(folderId, "Shared", true, null)
            runCatching { StubSession.waitFor("folder listing", 30_000) { browser.browserState.value is ListingState } }
                .onFailure { throw AssertionError("browser: ${browser.browserState.value}", it) }
            val pending = mutableStateOf(true)
            val fail: (String) -> Unit = { throw AssertionError(it) }
            EntryClickAction((browser.browserState.value as ListingState).entries.single(), browser, fail, activity, {}, pending)()
            StubSession.waitFor("docs in browser") { (browser.browserState.value as? ListingState)?.crumbs?.size == 1 }
            EntryClickAction(browser, (browser.browserState.value as ListingState).entries.single(), fail, activity, {}, pending)()
            val send = started(activity, Intent.ACTION_CHOOSER) { null }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertArrayEquals(bytes, read(activity, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!))
        } finally {
            stub.stop()
        }
    }

    @Test
    fun refusedBrowseShowsReasonAndUpgrade() {
        val root = Files.createTempDirectory("browse-root")
        val stub = StubServer.start(0, root)
        try {
            val activity = StubSession.launch()
            val email = "free@example.com"
            StubSession.signIn(activity, stub, email)
            val view = activity.window.decorView
            StubSession.tap(view, activity.getString(R.string.nav_remote))
            // The free plan's tap on the computer is refused: its reason shows, with the upgrade button.
            StubSession.tap(view, "Computer (${root.fileName})")
            val reason = activity.getString(R.string.remote_error_requires_pro)
            StubSession.waitFor("refusal shown") { StubSession.frames(view, 1); reason in AppStartTest.composeTexts(view) }
            StubSession.tap(view, activity.getString(R.string.pro_labs_pro_required))
            // The upgrade dialog's Continue: the stub's billing answers unpaid.
            val windows = { WindowManagerGlobal.getInstance().run { viewRootNames.map { getRootView(it) } } }
            val failed = activity.getString(R.string.sf_upgrade_failed)
            StubSession.waitFor("upgrade dialog") { windows().any { StubSession.frames(it, 1); StubSession.labelled(it, activity.getString(R.string.pro_upgrade_play_store)) != null } }
            windows().firstNotNullOf { StubSession.labelled(it, activity.getString(R.string.pro_upgrade_play_store)) }.config[SemanticsActions.OnClick].action!!.invoke()
            StubSession.waitFor("upgrade failed") { windows().any { StubSession.frames(it, 1); failed in AppStartTest.composeTexts(it) } }
            synchronized(stub.store) { assertFalse(stub.store.accountByEmail(email)!!.paid) }
        } finally {
            stub.stop()
        }
    }

    @After
    fun endActivities() = StubSession.endActivities()

    /** The next activity the app starts with [action], skipping others (the start's permission request). */
    private fun started(activity: MainActivity, action: String, error: () -> String?): Intent {
        var found: Intent? = null
        StubSession.waitFor(action, 30_000) {
            generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == action }?.let { found = it }
            found != null || error() != null
        }
        return found ?: throw AssertionError(error())
    }

    private fun read(activity: MainActivity, uri: Uri): ByteArray =
        activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    companion object {
        @JvmStatic
        @BeforeClass
        fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}
