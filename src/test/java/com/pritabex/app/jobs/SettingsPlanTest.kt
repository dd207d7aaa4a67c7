package com.pritabex.app.jobs

import androidx.lifecycle.ViewModelProvider
import app.ui.settings.SettingsViewModel
import com.pritabex.app.FakeAndroidKeyStore
import com.pritabex.app.MainActivity
import com.pritabex.app.StubSession
import org.robolectric.Robolectric
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Plan group: signed in, the plan comes from me/quota (unpaid); the upgrade path grants nothing. */
@RunWith(RobolectricTestRunner::class)
class SettingsPlanTest {
    @Test
    fun planRefreshesUnpaidAndUpgradeGrantsNothing() {
        val stub = StubSession.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            StubSession.signIn(activity, stub, "plan@example.com")
            val vm = ViewModelProvider(activity)[SettingsViewModel::class.java]
            StubSession.waitFor("plan") { vm.uiState.value.plan != null || vm.uiState.value.planError != null }
            assertEquals("free", vm.uiState.value.plan)
            vm.createCheckoutSession("monthly")
            StubSession.waitFor("checkout answer") { !vm.uiState.value.billingLoading }
            assertNull(vm.uiState.value.billingUrl)
            vm.refreshPlan()
            StubSession.waitFor("plan again") { !vm.uiState.value.planLoading }
            println("settings plan: ${vm.uiState.value.plan} billingError=${vm.uiState.value.billingError}")
            assertEquals("free", vm.uiState.value.plan)
        } finally { stub.stop() }
    }

    companion object {
        @JvmStatic @BeforeClass fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}
