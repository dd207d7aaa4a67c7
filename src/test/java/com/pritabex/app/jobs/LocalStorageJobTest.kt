package com.pritabex.app.jobs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import app.auth.SettingsActionFunction
import app.clipboard3.SessionStore
import app.ui.savedclips.SavedClipsViewModel
import com.pritabex.app.FakeAndroidKeyStore
import com.pritabex.app.MainActivity
import com.pritabex.app.StubSession
import com.pritabex.app.di.AppModule
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Local storage: the session store and the Room database, read back after the app restarts. */
@RunWith(RobolectricTestRunner::class)
class LocalStorageJobTest {
    @Test
    fun restartStaysSignedInAndReadsItsTables() {
        val stub = StubSession.start()
        try {
            val first = Robolectric.buildActivity(MainActivity::class.java).setup()
            val store = StubSession.signIn(first.get(), stub, "restart@example.com").tokenStore
            val userId = store.getUserId()!!
            val clips = ViewModelProvider(first.get())[SavedClipsViewModel::class.java]
            clips.openEditor("still here after a restart")
            SettingsActionFunction(clips, 2)()
            StubSession.waitFor("saved clip") { clips.uiState.value.clips.size == 1 }
            first.pause().stop().destroy()

            // The app starts again: a new activity; the session store and the database opened afresh on the same files.
            val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            StubSession.waitFor("main screen after restart") { frame(); "profile_settings" in tags(second) }
            val reopened = SessionStore(second.applicationContext)
            assertTrue(reopened.getSnapshot().isLoggedIn)
            assertEquals(store.getDeviceId(), reopened.getDeviceId())
            assertEquals(store.getServerUrl(), reopened.getServerUrl())
            assertEquals("restart@example.com", reopened.getEmail())
            val db = AppModule.provideDatabase(second.applicationContext, reopened)
            assertEquals(listOf("still here after a restart"), runBlocking { db.savedClipDao().getAll(userId) }.map { it.plainBody })
            db.close()
        } finally {
            stub.stop()
        }
    }

    private fun frame() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }

    private fun tags(activity: Activity): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v is ViewRootForTest) v.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
                .mapNotNullTo(out) { it.config.getOrNull(SemanticsProperties.TestTag) }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    companion object {
        @JvmStatic @BeforeClass fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}
