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

/** Account job: from the app's start, sign in by email code against the stub and land on the main screen. */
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
            // The stub holds this device as the one the app saved.
            val devices = StubMail.activeDevices(stub, "alice@example.com")
            println("stub devices (id to keyProven): $devices")
            assertEquals(setOf(vm.tokenStore.getDeviceId()), devices.keys)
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
