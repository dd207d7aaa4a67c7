package stubserver

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import app.ui.contacts.ActionFailedState
import app.ui.contacts.ContactsViewModel
import app.ui.contacts.ContentState
import com.pritabex.app.AppStartTest
import com.pritabex.app.FakeAndroidKeyStore
import com.pritabex.app.StubSession
import com.pritabex.app.StubSession.nodes
import com.pritabex.app.StubSession.tap
import com.pritabex.app.StubSession.tapTag
import com.pritabex.app.StubSession.texts
import com.pritabex.app.StubSession.waitText
import com.foldpair.app.R
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Shared-folder invitations: signed in from the start, alice holds two pending memberships
 * of Bob's folders (stored at the stub: no app route invites a contact to a folder); her contacts
 * screen's view model lists them from me/contacts, accepts one (active) and declines the other (gone).
 */
@RunWith(RobolectricTestRunner::class)
class ContactSharedFolderTest {
    @Test
    fun acceptAndDeclineFolderInvitations() {
        val stub = StubSession.start()
        try {
            val activity = StubSession.launch()
            AppStartTest.settle(activity.window.decorView, 5)
            StubSession.signIn(activity, stub, "alice@example.com")
            val st = stub.store
            val (photos, notes) = synchronized(st) {
                val alice = st.accounts.values.single { it.email == "alice@example.com" }
                val bob = Store.Account().also { it.email = "bob@example.com"; st.accounts[it.id] = it }
                listOf("Bob's photos", "Bob's notes").map { name ->
                    Store.Folder().also { f ->
                        f.accountId = bob.id; f.displayName = name; f.members[alice.id] = "pending"; st.folders[f.id] = f
                    }
                }
            }
            val contacts = ViewModelProvider(activity)[ContactsViewModel::class.java]
            fun folders() = when (val s = contacts.uiState.value) {
                is ContentState -> s.snapshot.sharedFolders
                is ActionFailedState -> s.previousContent.sharedFolders
                else -> null
            }
            var rounds = 0
            fun waitFolders(what: String, done: (Map<String, String>) -> Boolean) = StubSession.waitFor(what) {
                if (++rounds % 40 == 0) contacts.syncNow()
                folders()?.let { fs -> done(fs.associate { it.folderId to it.membershipStatus }) } == true
            }
            contacts.refresh()
            waitFolders("two pending invitations") { it == mapOf(photos.id to "pending", notes.id to "pending") }

            contacts.acceptFolder(photos.id)
            waitFolders("photos joined") { it[photos.id] == "active" }
            contacts.declineFolder(notes.id)
            waitFolders("notes declined") { it == mapOf(photos.id to "active") }
            assertEquals(null, contacts.dialogState.value)
            synchronized(st) {
                assertEquals("active", photos.members.values.single())
                assertEquals(emptyMap<String, String>(), notes.members)
            }
        } finally {
            stub.stop()
        }
    }

    /**
     * Bob, alice's contact, shares a folder with her (an active membership, stored at the
     * stub), which his computer (the stub's stand-in peer) serves. On the Contacts tab its explore
     * button opens the shared-folder browser: on the free plan it shows the Pro gate, whose upgrade
     * fails (billing answers unpaid); with alice set paid here, the browser lists the folder, opens
     * a subfolder and opens a file, byte-identical, through the app's FileProvider.
     */
    @Test
    fun browseContactFolderFromContactsTab() {
        val root = Files.createTempDirectory("browse-root")
        val bytes = ByteArray(200_000) { (it * 7 % 253).toByte() }
        Files.createDirectories(root.resolve("docs"))
        Files.write(root.resolve("docs/report.bin"), bytes)
        val stub = StubServer.start(0, root)
        try {
            val activity = StubSession.launch()
            AppStartTest.settle(activity.window.decorView, 5)
            StubSession.signIn(activity, stub, "alice@example.com")
            val st = stub.store
            val (alice, folder) = synchronized(st) {
                val alice = st.accountByEmail("alice@example.com")!!
                val bob = Store.Account().also { it.email = "bob@example.com"; st.accounts[it.id] = it }
                alice.contacts[bob.id] = Store.Contact()
                bob.contacts[alice.id] = Store.Contact()
                alice to Store.Folder().also { f ->
                    f.accountId = bob.id; f.displayName = "Bob's photos"; f.members[alice.id] = "active"; st.folders[f.id] = f
                }
            }
            tap("Contacts tab") { activity.getString(R.string.nav_contacts) in it.texts }
            val explore = "folder-explore-" + folder.id

            // Free plan: the Pro gate, and its upgrade's checkout fails.
            tapFolder(explore)
            waitText(activity.getString(R.string.sf_pro_body))
            tap("upgrade") { it.texts == listOf(activity.getString(R.string.sf_pro_upgrade)) }
            tapTag("pro_upgrade_play")
            waitText(activity.getString(R.string.sf_upgrade_failed))
            tap("cancel") { it.texts == listOf(activity.getString(R.string.notifications_cancel)) }
            tap("close") { activity.getString(R.string.sf_close) in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
            StubSession.waitFor("browser closed") { nodes().none { it.config.getOrNull(SemanticsProperties.TestTag) == "shared-folder-browser" } }

            // Paid: the folder is listed, a subfolder opened and a file opened byte-identical.
            synchronized(st) { alice.paid = true }
            tapFolder(explore)
            tap("docs", 30_000) { it.texts == listOf("docs") }
            // The browser's labels (close, upload, more, ...) are whole: none shows an unfilled placeholder.
            val labels = nodes().flatMap { it.texts + it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
            assertTrue(labels.toString(), labels.contains(activity.getString(R.string.sf_close)) && labels.none { "%1\$s" in it })
            tap("report.bin") { it.texts == listOf("report.bin") }
            var view: Intent? = null
            StubSession.waitFor("file opened", 30_000) {
                view = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
                view != null
            }
            assertArrayEquals(bytes, activity.contentResolver.openInputStream(view!!.data!!)!!.use { it.readBytes() })
        } finally {
            stub.stop()
        }
    }

    /** Taps [tag]'s explore button once the list, scrolled down to the shared folders, shows it. */
    private fun tapFolder(tag: String) = tap(tag) { n ->
        n.config.getOrNull(SemanticsProperties.TestTag).also {
            if (it == "contacts-list") n.config.getOrNull(SemanticsActions.ScrollBy)?.action?.invoke(0f, 5000f)
        } == tag
    }

    @After fun endActivities() = StubSession.endActivities()

    companion object {
        @JvmStatic
        @BeforeClass
        fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}
