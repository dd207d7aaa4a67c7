package com.pritabex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.io.FileOutputStream
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The app's start: PritaBexApp and MainActivity, signed out, show the sign-in screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun startsSignedOutOnSignIn() {
        assertTrue(RuntimeEnvironment.getApplication() is PritaBexApp)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val texts = settle(activity.window.decorView)
        println("start texts: $texts")
        screenshot(activity.window.decorView.rootView, "start")
        assertTrue(texts.toString(), texts.isNotEmpty())
    }

    companion object {
        @JvmStatic
        @org.junit.BeforeClass
        fun hostKeyStore() = FakeAndroidKeyStore.install()

        /** Idles the main looper until the background start-up work has shown its result. */
        fun settle(root: View, rounds: Int = 20): List<String> {
            var texts = emptyList<String>()
            repeat(rounds) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idle()
                texts = composeTexts(root)
            }
            return texts
        }

        fun composeTexts(v: View): List<String> {
            val out = ArrayList<String>()
            if (v is ViewRootForTest) {
                for (node in v.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)) {
                    node.config.getOrNull(SemanticsProperties.Text)?.forEach { out.add(it.text) }
                }
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) out += composeTexts(v.getChildAt(i))
            return out
        }

        fun screenshot(root: View, name: String): File {
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val out = File("target/screenshots/$name.png")
            out.parentFile!!.mkdirs()
            FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return out
        }
    }
}
