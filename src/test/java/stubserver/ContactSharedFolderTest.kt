package stubserver

import androidx.lifecycle.ViewModelProvider
import app.ui.contacts.ActionFailedState
import app.ui.contacts.ContactsViewModel
import app.ui.contacts.ContentState
import com.pritabex.app.AppStartTest
import com.pritabex.app.FakeAndroidKeyStore
import com.pritabex.app.MainActivity
import com.pritabex.app.StubSession
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Issue 9, shared-folder invitations: signed in from the start, alice holds two pending memberships
 * of Bob's folders (stored at the stub: no app route invites a contact to a folder); her contacts
 * screen's view model lists them from me/contacts, accepts one (active) and declines the other (gone).
 */
@RunWith(RobolectricTestRunner::class)
class ContactSharedFolderTest {
    @Test
    fun acceptAndDeclineFolderInvitations() {
        val stub = StubSession.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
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

    companion object {
        @JvmStatic
        @BeforeClass
        fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}
