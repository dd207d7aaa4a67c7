package com.pritabex.app.jobs

import android.appwidget.AppWidgetManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.widget.TextView
import app.widget.RecentClipsWidgetUpdater
import com.foldpair.app.R
import com.pritabex.app.FakeAndroidKeyStore
import com.pritabex.app.MainActivity
import com.pritabex.app.PritaBexApp
import com.pritabex.app.StubSession
import com.pritabex.app.widget.CopyClipActivity
import com.pritabex.app.widget.RecentClipsWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The recent-clips widget: signed in on the stub, with three clips sent from another
 * install of the account, a placed widget is refreshed by the app's RecentClipsWidgetUpdater
 * (the AppWidgetManager update broadcast to the provider) and shows the three clips; tapping one
 * opens CopyClipActivity, which copies that clip to the phone's clipboard.
 */
@RunWith(RobolectricTestRunner::class)
class RecentClipsWidgetTest {
    @Test
    fun widgetShowsThreeClipsAndCopiesOne() {
        val stub = StubSession.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val email = "widget@example.com"
            StubSession.signIn(activity, stub, email)
            val app = RuntimeEnvironment.getApplication() as PritaBexApp
            val token = StubSession.otherDevice(stub, email, "laptop0000000000000000000000000c")
            for (text in listOf("first clip", "second clip", "third clip"))
                StubSession.call(stub, "POST", "clipboard/publish", """{"text":"$text","contentType":"text/plain"}""", token)

            val manager = AppWidgetManager.getInstance(app)
            shadowOf(manager).bindAppWidgetId(7, ComponentName(app, RecentClipsWidgetProvider::class.java))
            RecentClipsWidgetUpdater.refreshRecentClipsWidget(app)
            val ids = listOf(R.id.widget_clip_1, R.id.widget_clip_2, R.id.widget_clip_3)
            fun shown() = shadowOf(manager).getViewFor(7)?.let { v -> ids.map { v.findViewById<TextView>(it)!!.text.toString() } }
            StubSession.waitFor("widget drawn") { shown()?.all { it.isNotEmpty() } == true }
            println("widget: ${shown()}")
            assertEquals(listOf("third clip", "second clip", "first clip"), shown())

            shadowOf(manager).getViewFor(7)!!.findViewById<TextView>(R.id.widget_clip_2)!!.performClick()
            val copy = shadowOf(app).nextStartedActivity
            assertEquals(CopyClipActivity::class.java.name, copy.component!!.className)
            val controller = Robolectric.buildActivity(CopyClipActivity::class.java, copy).setup()
            controller.windowFocusChanged(true)
            val clipboard = app.getSystemService(ClipboardManager::class.java)!!
            StubSession.waitFor("clip copied") { clipboard.primaryClip?.getItemAt(0)?.text?.toString() == "second clip" }
            assertTrue(controller.get().isFinishing)
        } finally { stub.stop() }
    }

    companion object {
        @JvmStatic @BeforeClass fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}
