package stubserver

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.content.ClipboardManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import app.clipboard2.LambdaSwitch
import app.ui.files.FileActionLambda
import com.foldpair.app.R
import com.pritabex.app.data.repository.SecureShareImportKind
import java.net.HttpURLConnection
import java.net.URL
import androidx.lifecycle.ViewModelProvider
import app.ui.files.FilesViewModel
import app.ui.files.ShareLinkHandoff
import app.ui.files.ShareLinkPickerSelection
import com.pritabex.app.AppStartTest
import com.pritabex.app.FakeAndroidKeyStore
import com.pritabex.app.MainActivity
import com.pritabex.app.StubSession
import com.pritabex.app.data.repository.CreatedShareLink
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Share links, each job from the app's start, signed in against the stub: the Files
 * screen's FilesViewModel (through the activity's Hilt factory) creates a link for a file (encrypted
 * on the phone, uploaded in chunks), lists, copies and revokes it, and imports a shared file.
 */
@RunWith(RobolectricTestRunner::class)
class ShareLinksTest {
    private lateinit var stub: StubServer
    private lateinit var activity: MainActivity
    private lateinit var files: FilesViewModel
    private val content = "quarterly numbers, row by row\n".repeat(40_000)

    @Before
    fun startSignedIn() {
        stub = StubSession.start()
        activity = StubSession.launch()
        StubSession.signIn(activity, stub, "linker@example.com")
        AppStartTest.settle(activity.window.decorView, 5)
        files = ViewModelProvider(activity)[FilesViewModel::class.java]
    }

    @After
    fun stopStub() = stub.stop()

    /** The create-link button: a picked file (a content URI), 24 hours, no download limit. */
    private fun createLink(): CreatedShareLink {
        picked = File(activity.cacheDir, "report.txt").apply { writeText(content) }
        Robolectric.setupContentProvider(PickedFileProvider::class.java, "documents.test")
        val uri = Uri.parse("content://documents.test/document/report.txt")
        val busy = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        val handoff = mutableStateOf<ShareLinkHandoff?>(null)
        files.createShareLinkHandoff(ShareLinkPickerSelection(uri, 24, null), activity, busy, error, handoff)
        StubSession.waitFor("link created", 60_000) { !busy.value }
        assertNull(error.value)
        return handoff.value!!.link
    }

    @Test
    fun createLinkForFile() {
        val link = createLink()
        println("link: ${link.url}")
        assertTrue(link.url, link.url.startsWith("${stub.baseUrl()}/s/${link.token}#tbsl1."))
        synchronized(stub.store) {
            val stored = stub.store.shareLinks.values.single()
            assertEquals(link.id, stored.id)
            // The server holds ciphertext only, and the owner copy of the link (for the account's other devices).
            assertTrue(stored.ownerCopy != null)
            assertTrue(stored.data.size > content.length)
            assertTrue(!String(stored.data, Charsets.ISO_8859_1).contains("quarterly numbers"))
        }
    }

    @Test
    fun listShowsCreatedLink() {
        val link = createLink()
        // The Files screen's refresh lists the account's links; this device's own carries its URL.
        files.refresh(false)
        StubSession.waitFor("listed") { files.shareLinks.value.any { it.id == link.id } }
        val listed = files.shareLinks.value.single()
        assertEquals(link.url, listed.localShareUrl)
        assertNull(listed.revokedAtUtc)
    }

    @Test
    fun copyLinkToPhoneClipboard() {
        val link = createLink()
        StubSession.waitFor("listed") { files.shareLinks.value.any { it.localShareUrl == link.url } }
        // The list row's Copy link button (LambdaSwitch 25 over the card's onCopyLink).
        LambdaSwitch(25, FileActionLambda(files, activity, 6), files.shareLinks.value.single().localShareUrl!!).invoke()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals(link.url, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(activity.getString(R.string.files_link_copied), files.message.value)
    }

    @Test
    fun revokeLink() {
        val link = createLink()
        StubSession.waitFor("listed") { files.shareLinks.value.any { it.id == link.id } }
        // The list row's Revoke button (LambdaSwitch 26 over the card's onRevokeLink).
        val onRevoke: (Any?) -> Unit = { id -> files.revokeShareLinkInBackground(id as String) }
        LambdaSwitch(26, onRevoke, files.shareLinks.value.single()).invoke()
        StubSession.waitFor("revoked on the server") { synchronized(stub.store) { stub.store.shareLinks.getValue(link.id).revokedMs > 0 } }
        // A list refresh already in flight may land after the revoke; the next one shows the link revoked.
        files.refresh(false)
        StubSession.waitFor("revoked") { files.shareLinks.value.none { it.id == link.id && it.revokedAtUtc == null } }
        val open = URL(link.url.substringBefore('#')).openConnection() as HttpURLConnection
        assertEquals(410, open.responseCode)
    }

    @Test
    fun revokeWithUndo() {
        val link = createLink()
        // The Files screen (its own FilesViewModel) lists the link with its Revoke button.
        val root = activity.window.decorView
        val revoke = activity.getString(R.string.files_revoke)
        val undoText = activity.getString(R.string.files_link_revoked_undo)
        val texts = { StubSession.frames(root, 1); AppStartTest.composeTexts(root) }
        StubSession.tap(root, activity.getString(R.string.nav_files))
        // Revoke: the row leaves at once and the undo snackbar shows; its Undo brings the link back unrevoked.
        StubSession.tap(root, revoke)
        StubSession.waitFor("undo offered") { texts().let { undoText in it && revoke !in it } }
        StubSession.tap(root, "Undo")
        StubSession.waitFor("link back") { texts().let { revoke in it && undoText !in it } }
        synchronized(stub.store) { assertEquals(0L, stub.store.shareLinks.getValue(link.id).revokedMs) }
        // Revoke again, and the snackbar is dismissed: now the link is revoked on the server.
        StubSession.tap(root, revoke)
        StubSession.waitFor("snackbar") { StubSession.nodes(root).any { it.config.getOrNull(SemanticsActions.Dismiss) != null } }
        StubSession.nodes(root).first { it.config.getOrNull(SemanticsActions.Dismiss) != null }.config[SemanticsActions.Dismiss].action!!.invoke()
        StubSession.waitFor("revoked on the server") { synchronized(stub.store) { stub.store.shareLinks.getValue(link.id).revokedMs > 0 } }
        assertEquals(410, (URL(link.url.substringBefore('#')).openConnection() as HttpURLConnection).responseCode)
    }

    @Test
    fun importSharedFile() {
        val link = createLink()
        // Opening the link (FileActionLambda kind 5 -> openShareLink -> SecureShareImportStore.importShare).
        FileActionLambda(files, activity, 5).invoke(link.url)
        StubSession.waitFor("imported", 30_000) { files.secureShareImportStore.listImports().isNotEmpty() }
        val imported = files.secureShareImportStore.listImports().single()
        assertEquals(SecureShareImportKind.File to "report.txt", imported.kind to imported.fileName)
        assertEquals(content, files.secureShareImportStore.openPayloadStream(imported).use { String(it.readBytes(), Charsets.UTF_8) })
        // The import key is not kept as plain text in the app's preferences.
        assertNull(activity.getSharedPreferences("secure_share_imports", 0).getString("import_key", null))
        // The Files screen lists it among the share-target drafts (SecureShareDraftsCard).
        files.refresh(false)
        StubSession.waitFor("draft listed") { files.draftImports.value.any { it.importId == imported.importId } }
    }

    @Test
    fun damagedLinkIsRefused() {
        val link = createLink()
        // One character of the fragment's key part changed: the import stores nothing and the
        // Files screen says the link could not be opened.
        val key = link.url.substringAfter("#tbsl1.").substringBefore('.')
        val damaged = link.url.replace(".$key.", "." + key.replaceRange(5, 6, if (key[5] == 'A') "B" else "A") + ".")
        FileActionLambda(files, activity, 5).invoke(damaged)
        StubSession.waitFor("refused") { files.message.value == activity.getString(R.string.share_link_launch_failed) }
        assertTrue(files.secureShareImportStore.listImports().isEmpty())
    }

    /** The document picker's side: another app's provider serving the picked file (name, size, bytes). */
    class PickedFileProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(picked.name, picked.length())) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(picked, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = "text/plain"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @After fun endActivities() = StubSession.endActivities()

    companion object {
        lateinit var picked: File

        @JvmStatic
        @org.junit.BeforeClass
        fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}
