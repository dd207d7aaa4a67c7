package com.pritabex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubserver.StubMail

/** Account jobs (issue 6), each from the app's start against the in-process stub. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountJobTest {
    @Test
    fun signInByEmailCodeShowsMainScreen() {
        val stub = StubSession.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            println("before: " + AppStartTest.settle(activity.window.decorView, 5))
            val vm = StubSession.signIn(activity, stub, "alice@example.com")
            val texts = AppStartTest.settle(activity.window.decorView)
            println("after: $texts")
            AppStartTest.screenshot(activity.window.decorView.rootView, "account-signed-in")
            // The main screen with its tabs, not sign-in.
            assertTrue(texts.toString(), texts.containsAll(listOf("Nav clipboard", "Nav devices", "Nav files", "Nav contacts")))
            assertFalse(texts.toString(), "Signin title" in texts)
            // Signed in by email: no "link email" reminder.
            assertFalse(texts.toString(), "Nav link email banner" in texts)
            // The stub holds this device as the one the app saved, its key proven at sign-in.
            val devices = StubMail.activeDevices(stub, "alice@example.com")
            println("stub devices (id to keyProven): $devices")
            assertEquals(mapOf(vm.tokenStore.getDeviceId() to true), devices)
        } finally {
            stub.stop()
        }
    }

    companion object {
        @JvmStatic
        @org.junit.BeforeClass
        fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}
