package com.pritabex.app.jobs

import androidx.core.content.FileProvider
import app.clipboard3.computeSessionKey
import com.pritabex.app.FakeAndroidKeyStore
import com.pritabex.app.MainActivity
import com.pritabex.app.PritaBexApp
import com.pritabex.app.StubSession
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * OwnedIncomingFileProvider: signed in on the stub, uris made for the `incoming`,
 * `downloads` and `clipboard-images` paths resolve through the provider the manifest declares: the
 * owner's incoming file and a clipboard image read back, the legacy downloads path is refused.
 */
@RunWith(RobolectricTestRunner::class)
class FileProviderTest {
    @Test
    fun providerServesTheOwnersPaths() {
        val stub = StubSession.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            StubSession.signIn(activity, stub, "provider@example.com")
            val app = RuntimeEnvironment.getApplication() as PritaBexApp
            val authority = "${app.packageName}.fileprovider"
            val owner = computeSessionKey(app.tokenStore.validSessionOf()!!)!!
            fun file(dir: File, path: String, text: String) = File(dir, path).apply { parentFile!!.mkdirs(); writeText(text) }

            val incoming = FileProvider.getUriForFile(app, authority, file(app.filesDir, "incoming/$owner/notes.txt", "inbox text"))
            val download = FileProvider.getUriForFile(app, authority, file(app.filesDir, "downloads/old.txt", "legacy"))
            val image = FileProvider.getUriForFile(app, authority, file(app.cacheDir, "clipboard-images/clip.png", "png bytes"))
            println("provider: $incoming $download $image")
            assertEquals("/incoming/$owner/notes.txt", incoming.path)
            assertEquals("/downloads/old.txt", download.path)
            assertEquals("/clipboard-images/clip.png", image.path)

            val resolver = app.contentResolver
            assertEquals("inbox text", resolver.openInputStream(incoming)!!.bufferedReader().readText())
            assertEquals("png bytes", resolver.openInputStream(image)!!.bufferedReader().readText())
            assertEquals("image/png", resolver.getType(image))
            assertThrows(SecurityException::class.java) { resolver.openInputStream(download) }
            assertThrows(SecurityException::class.java) { resolver.openOutputStream(incoming) }
        } finally { stub.stop() }
    }

    companion object {
        @JvmStatic @BeforeClass fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}
