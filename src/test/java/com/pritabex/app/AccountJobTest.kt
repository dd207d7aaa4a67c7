package com.pritabex.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import app.auth.SettingsActionFunction
import app.ui.savedclips.SavedClipsViewModel
import app.ui.devices.DevicesViewModel
import app.ui.remotefiles.RelaySupport
import app.ui.settings.SettingsViewModel
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.StubMail

/** Account jobs, each from the app's start against the in-process stub. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountJobTest {
    @Test
    fun signInByEmailCodeShowsMainScreen() {
        val stub = StubSession.start()
        try {
            val activity = StubSession.launch()
            val vm = StubSession.signIn(activity, stub, "alice@example.com")
            // The main screen with its tabs, not sign-in, and (signed in by email) no "link email" reminder.
            waitUi("main screen") { "Nav clipboard" in texts() }
            val texts = texts()
            assertTrue(texts.toString(), texts.containsAll(listOf("Nav clipboard", "Nav devices", "Nav files", "Nav contacts")))
            assertFalse(texts.toString(), "Signin title" in texts || "Nav link email banner" in texts)
            // The stub holds this device as the one the app saved, its key proven at sign-in.
            assertEquals(mapOf(vm.tokenStore.getDeviceId() to true), StubMail.activeDevices(stub, "alice@example.com"))
        } finally {
            stub.stop()
        }
    }

    @Test
    @Config(qualifiers = "w1000dp-h2400dp")
    fun signOutWithSavedClipsDeletedReturnsToSignIn() {
        val stub = StubSession.start()
        try {
            val activity = StubSession.launch()
            val email = "leaver@example.com"
            val store = StubSession.signIn(activity, stub, email).tokenStore
            val userId = store.getUserId()!!
            val clips = ViewModelProvider(activity)[SavedClipsViewModel::class.java]
            clips.openEditor("kept only until sign-out")
            SettingsActionFunction(clips, 2)()
            StubSession.waitFor("saved clip") { clips.uiState.value.clips.size == 1 }
            // On this wide window the clipboard screen's content is capped at 840dp.
            val recent = StubSession.nodes().first { SemanticsActions.ScrollToIndex in it.config }
            assertTrue("${recent.boundsInRoot.width}", recent.boundsInRoot.width <= 840 * activity.resources.displayMetrics.density)

            // Settings, Sign out, "delete my saved clips" ticked, confirm.
            tap { "Nav settings" in it.texts }
            tap { "Settings logout title" in it.texts && SemanticsActions.OnClick in it.config }
            tap { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            tap { "Sign Out" in it.texts }
            waitUi("sign-in screen") { "Signin title" in texts() }
            assertFalse(store.hasSession())
            assertNull(store.getDeviceId())
            val dao = ViewModelProvider(activity)[SettingsViewModel::class.java].database.savedClipDao()
            assertTrue(runBlocking { dao.getAll(userId) }.isEmpty())
            // The server revokes this device.
            StubSession.waitFor("device revoked on the stub") { StubMail.activeDevices(stub, email).isEmpty() }
        } finally {
            stub.stop()
        }
    }

    @Test
    @Config(qualifiers = "w1000dp-h2400dp")
    fun signInAgainAfterSignOut() {
        val stub = StubSession.start()
        try {
            val activity = StubSession.launch()
            StubSession.signIn(activity, stub, "first@example.com")
            tap { "Nav settings" in it.texts }
            tap { "Settings logout title" in it.texts && SemanticsActions.OnClick in it.config }
            tap { "Sign Out" in it.texts }
            // A fresh sign-in screen at the email step (Continue), not the old account's code step.
            waitUi("sign-in screen") { "Signin title" in texts() }
            assertTrue(texts().toString(), "Signin continue" in texts() && "Signin verify" !in texts())
            StubSession.signIn(activity, stub, "second@example.com")
            waitUi("main screen") { "Nav clipboard" in texts() }
        } finally {
            stub.stop()
        }
    }

    @Test
    @Config(qualifiers = "w1000dp-h2400dp")
    fun deleteAccountWithEmailedCode() {
        val stub = StubSession.start()
        try {
            val activity = StubSession.launch()
            val email = "goner@example.com"
            val store = StubSession.signIn(activity, stub, email).tokenStore

            // Settings, Delete account, Continue (the email is filled in), the mailed code, Delete account.
            tap { "Nav settings" in it.texts }
            tap { it.config.getOrNull(SemanticsProperties.TestTag) == "button_delete_account" }
            tap { "Continue" in it.texts }
            StubSession.waitFor("deletion code mailed") { StubMail.deleteCode(stub, email) != null }
            val field = nodes().last { SemanticsActions.SetText in it.config }
            field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(StubMail.deleteCode(stub, email)!!))
            tap { "Settings delete account button" in it.texts }
            waitUi("sign-in screen") { "Signin title" in texts() }
            assertFalse(StubMail.accountExists(stub, email))
            assertFalse(store.hasSession())
        } finally {
            stub.stop()
        }
    }

    @Test
    fun authDeepLinkSignsIn() {
        val stub = StubSession.start()
        try {
            // Another device of the account, signed in straight against the stub, makes a sign-in link.
            val email = "linked@example.com"
            val other = StubSession.otherDevice(stub, email, "otherdevice0001")
            val link = StubSession.call(stub, "POST", "auth/device-link", "{}", other).get("authUrl").asString
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            val activity = StubSession.launch(intent)
            waitUi("main screen") { "Nav clipboard" in AppStartTest.composeTexts(activity.window.decorView) }
            val store = ViewModelProvider(activity)[SettingsViewModel::class.java].tokenStore
            assertEquals(setOf("otherdevice0001", store.getDeviceId()), StubMail.activeDevices(stub, email).keys)

            // A web sign-in link carries its secret in the fragment; one that has it in the query
            // instead is refused.
            assertEquals("abc", RelaySupport.parseRelayAddress("https://relay.example/auth/abc#s=secret")?.authId)
            assertNull(RelaySupport.parseRelayAddress("https://relay.example/auth/abc?x=1&s=secret"))
        } finally {
            stub.stop()
        }
    }

    @Test
    fun expiredTokenRenewsAndRevokedDeviceIsSignedOut() {
        val stub = StubSession.start()
        try {
            val activity = StubSession.launch()
            val email = "renewer@example.com"
            val store = StubSession.signIn(activity, stub, email).tokenStore
            val deviceId = store.getDeviceId()!!
            val before = store.accessToken()

            // The access token runs out: the devices refresh gets a 401, renews the tokens and goes through.
            StubMail.expireAccessTokens(stub, deviceId)
            val devices = ViewModelProvider(activity)[DevicesViewModel::class.java]
            devices.refresh()
            StubSession.waitFor("devices listed") { devices.networkState.value.any { it.deviceId == deviceId } }
            assertNotEquals(before, store.accessToken())
            assertTrue(store.hasSession())

            // Another device of the account removes this one: the next call ends the session.
            val other = StubSession.otherDevice(stub, email, "otherdevice0002")
            StubSession.call(stub, "POST", "devices/$deviceId/revoke", """{"reason":"device_sign_out"}""", other)
            devices.refresh()
            waitUi("sign-in screen") { "Signin title" in texts() }
            assertFalse(store.hasSession())
        } finally {
            stub.stop()
        }
    }

    @Test
    fun deviceRevokedWhileInBackgroundShowsSignInOnReturn() {
        val stub = StubSession.start()
        try {
            val controller = StubSession.launched(Robolectric.buildActivity(MainActivity::class.java).setup())
            val email = "away@example.com"
            val store = StubSession.signIn(controller.get(), stub, email).tokenStore
            waitUi("main screen") { "Nav clipboard" in texts() }

            // In the background, another device removes this one and the next call ends the session.
            controller.pause().stop()
            val other = StubSession.otherDevice(stub, email, "otherdevice0003")
            StubSession.call(stub, "POST", "devices/${store.getDeviceId()}/revoke", """{"reason":"device_sign_out"}""", other)
            ViewModelProvider(controller.get())[DevicesViewModel::class.java].refresh()
            StubSession.waitFor("session ended") { !store.hasSession() }
            // Back in the foreground, the app shows sign-in, not the old account's screens.
            controller.start().resume()
            waitUi("sign-in screen") { "Signin title" in texts() }
        } finally {
            stub.stop()
        }
    }

    /** Semantics nodes (merged) of every window: the activity's and any dialog's. */
    private fun nodes(): List<SemanticsNode> {
        val g = WindowManagerGlobal.getInstance()
        fun owners(v: View): List<ViewRootForTest> =
            (if (v is ViewRootForTest) listOf(v) else emptyList()) +
                (if (v is ViewGroup) (0 until v.childCount).flatMap { owners(v.getChildAt(it)) } else emptyList())
        return g.viewRootNames.flatMap { owners(g.getRootView(it)) }
            .flatMap {
                // A draw runs Compose's pending layout, which lazily listed content waits for.
                it.view.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
                it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            }
    }

    private val SemanticsNode.texts: List<String>
        get() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun texts() = nodes().flatMap { it.texts }

    /** Taps the first node that [match]es and has a click action, as a finger would. */
    private fun tap(match: (SemanticsNode) -> Boolean) {
        var node: SemanticsNode? = null
        runCatching {
            waitUi("a node to tap") {
                node = nodes().lastOrNull { match(it) && SemanticsActions.OnClick in it.config }
                node != null
            }
        }.onFailure { throw AssertionError("nothing to tap among ${texts()}", it) }
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        repeat(3) { frame() }
    }

    /** Runs the main looper with its clock moved on, so Compose draws frames (and runs its animations). */
    private fun frame() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }

    /** [StubSession.waitFor] for something Compose must draw. */
    private fun waitUi(what: String, done: () -> Boolean) = StubSession.waitFor(what) { frame(); done() }

    @After
    fun endActivities() = StubSession.endActivities()

    companion object {
        @JvmStatic
        @org.junit.BeforeClass
        fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}
