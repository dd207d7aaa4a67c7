package app.clipboard3

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerUrlTest {
    @Test
    fun localServerUrlIsAcceptedAndOthersRefused() {
        assertEquals("http://localhost:8787", TrustedUrls.normalizeAllowedUrl(" http://localhost:8787/ "))
        assertEquals("http://127.0.0.1:8787", TrustedUrls.normalizeAllowedUrl("http://127.0.0.1:8787"))
        assertNull(TrustedUrls.normalizeAllowedUrl("http://relay.example"))
        assertNull(TrustedUrls.normalizeAllowedUrl("ftp://localhost"))
        assertTrue(RelayUrls.isSameRelay("http://localhost:8787/", "http://localhost:8787"))
        assertFalse(RelayUrls.isAllowedRelayUrl("http://localhost:8787"))
        assertEquals("http://localhost:8787", RelayUrls.pickRelayUrl("http://localhost:8787/", null))
    }

    @Test
    fun deviceNameFallsBackToTheModel() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertTrue(RelayUrls.deviceName(context).isNotBlank())
        assertEquals("Android Emulator", RelayUrls.formatDeviceName("google", "sdk_gphone64"))
    }
}
