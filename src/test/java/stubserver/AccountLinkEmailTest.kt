package stubserver

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.auth.SettingsActionFunction
import app.auth.SignInViewModel
import app.ui.savedclips.SavedClipsViewModel
import app.ui.settings.SettingsViewModel
import com.pritabex.app.FakeAndroidKeyStore
import com.pritabex.app.StubSession
import com.pritabex.app.StubSession.nodes
import com.pritabex.app.StubSession.tap
import com.pritabex.app.StubSession.tapTag
import com.pritabex.app.StubSession.texts
import com.pritabex.app.StubSession.waitText
import com.pritabex.app.data.repository.ContactClipboardSecurityOperation
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Account jobs that read the stub's package-private Store: start over (reset the account)
 * from the settings' danger zone, and linking an email to a guest account from the main screen's
 * reminder banner.
 */
@RunWith(RobolectricTestRunner::class)
class AccountLinkEmailTest {
    @Test
    fun startOverWipesAccountDataAndReturnsToSignIn() {
        val stub = StubSession.start()
        try {
            val activity = StubSession.launch()
            val email = "startover@example.com"
            StubSession.signIn(activity, stub, email)
            // Account data on the stub (the first contact key set) and a saved clip on the phone.
            val saved = ViewModelProvider(activity)[SavedClipsViewModel::class.java]
            saved.openEditor("wifi: hunter2")
            SettingsActionFunction(saved, 2)()
            StubSession.waitFor("clip saved") { saved.uiState.value.clips.isNotEmpty() }
            tapTag("profile_settings")
            waitText("Settings title")
            val vm = ViewModelProvider(activity)[SettingsViewModel::class.java]
            assertTrue(runBlocking { vm.fileRepository.e2eRepository.security.syncKeySet() } is ContactClipboardSecurityOperation.Success)
            val userId = vm.tokenStore.getUserId()!!
            assertNotNull(synchronized(stub.store) { stub.store.accountByEmail(email)!!.keySet })

            // Danger zone (scrolled to): Start over opens the dialog; its Reset first asks to take the
            // saved clips too, then, ticked, resets.
            val list = nodes().first { SemanticsActions.ScrollToIndex in it.config && SemanticsProperties.CollectionInfo in it.config }
            list.config[SemanticsActions.ScrollToIndex].action!!(list.config[SemanticsProperties.CollectionInfo].rowCount - 2)
            tap("Settings start over row") { "Settings start over row" in it.texts }
            tap("Reset") { it.texts == listOf("Reset") }
            tap("saved clips box") { SemanticsProperties.ToggleableState in it.config }
            tap("Reset") { it.texts == listOf("Reset") }

            // The app signs out to the sign-in screen; the account stays on the stub without its data.
            waitText("Signin title")
            assertFalse(vm.tokenStore.hasSession())
            assertEquals(false, activity.startupLoginState.value)
            assertTrue(runBlocking { saved.repository.clipDao.getAll(userId) }.isEmpty())
            synchronized(stub.store) {
                val account = stub.store.accountByEmail(email)!!
                assertEquals(userId, account.id)
                assertNull(account.keySet)
            }
            StubSession.waitFor("device revoked") { StubMail.activeDevices(stub, email).isEmpty() }
        } finally {
            stub.stop()
        }
    }

    @Test
    fun guestLinksEmailFromReminderBanner() {
        val stub = StubSession.start()
        try {
            // A guest account (no email) with a laptop, set up in the stub's store: no app route makes
            // a guest. The laptop's sign-in link signs this phone in to it.
            val laptop = StubSession.otherDevice(stub, "laptop@example.com", "guestlaptop0001")
            val guestId = synchronized(stub.store) { stub.store.accountByEmail("laptop@example.com")!!.also { it.email = null }.id }
            val link = StubSession.call(stub, "POST", "auth/device-link", "{}", laptop).get("authUrl").asString
            val activity = StubSession.launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            tapTag("profile_settings")
            waitText("Guest account")

            // The reminder banner opens the link-email sign-in screen; its Continue sends the code,
            // then verifies it, both for the signed-in guest.
            tap("banner button") { "Nav link email banner go" in it.texts }
            waitText("Signin link email title")
            val vm = ViewModelProvider(activity)[SignInViewModel::class.java]
            vm.updateEmail("linked@example.com")
            tapTag("onboarding_continue")
            StubSession.waitFor("code sent") { vm.uiState.value.codeSent || vm.uiState.value.error != null }
            assertNull(vm.uiState.value.error)
            vm.updateCode(StubMail.emailCode(stub, "linked@example.com")!!)
            tapTag("onboarding_continue")

            // Back on the main screen (its settings tab) without the banner. The open settings screen
            // keeps its view model until the next start; a settings screen opened then reads the
            // linked email.
            waitText("Nav clipboard")
            assertFalse(nodes().any { "Nav link email banner" in it.texts })
            val opened = ViewModelProvider.create(ViewModelStore(), activity.defaultViewModelProviderFactory, activity.defaultViewModelCreationExtras)[SettingsViewModel::class.java]
            StubSession.waitFor("linked email") { opened.uiState.value.accountEmail == "linked@example.com" }
            assertEquals(guestId, vm.tokenStore.getUserId())
            synchronized(stub.store) { assertEquals(guestId, stub.store.accountByEmail("linked@example.com")?.id) }
        } finally {
            stub.stop()
        }
    }

    @After fun endActivities() = StubSession.endActivities()

    companion object {
        @JvmStatic @BeforeClass fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}
