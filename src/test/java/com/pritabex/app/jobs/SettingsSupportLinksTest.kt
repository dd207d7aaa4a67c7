package com.pritabex.app.jobs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.foldpair.app.BuildConfig
import com.pritabex.app.FakeAndroidKeyStore
import com.pritabex.app.MainActivity
import com.pritabex.app.StubSession
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Support group on screen: from the app's start, signed in, the settings screen's support card
 * opens a legal page through the uri handler and the about card shows the app version.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsSupportLinksTest {
    @Test
    fun legalLinkOpensPageAndVersionShows() {
        val stub = StubSession.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            StubSession.signIn(activity, stub, "links@example.com")
            waitFor(activity) { nodes(it).any { n -> n.config.getOrNull(SemanticsProperties.TestTag) == "profile_settings" } }
            nodes(activity).first { it.config.getOrNull(SemanticsProperties.TestTag) == "profile_settings" }
                .config[SemanticsActions.OnClick].action!!.invoke()
            scrollTo(activity, 10)
            waitFor(activity) { "Terms of Service" in texts(it) }
            nodes(activity, merged = true).first { "Terms of Service" in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
                .config[SemanticsActions.OnClick].action!!.invoke()
            assertEquals("https://app.example/legal/terms", shadowOf(activity).nextStartedActivity?.data?.toString())
            scrollTo(activity, 13)
            waitFor(activity) { BuildConfig.VERSION_NAME in texts(it) }
        } finally { stub.stop() }
    }

    private fun scrollTo(activity: Activity, index: Int) {
        waitFor(activity) { nodes(it).any { n -> n.config.getOrNull(SemanticsActions.ScrollToIndex) != null } }
        nodes(activity).first { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
            .config[SemanticsActions.ScrollToIndex].action!!.invoke(index)
    }

    /** Moves the main looper's clock on and runs Compose's layout pass (it runs when a view draws, which Robolectric does not do). */
    private fun waitFor(activity: Activity, done: (Activity) -> Boolean) = StubSession.waitFor("settings on screen") {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        roots(activity).forEach { it.measureAndLayoutForTest() }
        done(activity)
    }

    private fun roots(activity: Activity): List<ViewRootForTest> {
        val out = ArrayList<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    private fun nodes(activity: Activity, merged: Boolean = false): List<SemanticsNode> =
        roots(activity).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged) }

    private fun texts(activity: Activity) =
        nodes(activity).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    companion object {
        @JvmStatic @BeforeClass fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}
