package com.pritabex.app

import android.content.ClipboardManager
import androidx.lifecycle.ViewModelProvider
import app.auth.SettingsActionFunction
import app.ui.clipboard.ClipboardItemAction
import app.ui.savedclips.SavedClipActionHandler
import app.ui.savedclips.SavedClipsViewModel
import app.ui.settings.SettingsViewModel
import com.foldpair.app.R
import com.pritabex.app.data.db.SavedClip
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

/**
 * Saved clips, each job from the app's start, signed in against the stub: the Saved tab's
 * SavedClipsViewModel (through the activity's Hilt factory) driven by the handlers its rows, FAB and
 * dialogs call; the clips land in the app's Room table (saved_clips) under the signed-in user.
 */
@RunWith(RobolectricTestRunner::class)
class SavedClipsTest {
    private lateinit var stub: StubServer
    private lateinit var activity: MainActivity
    private lateinit var vm: SavedClipsViewModel
    private val state get() = vm.uiState.value

    @Before
    fun startSignedIn() {
        stub = StubSession.start()
        activity = StubSession.launch()
        StubSession.signIn(activity, stub, "saver@example.com")
        AppStartTest.settle(activity.window.decorView, 5)
        vm = ViewModelProvider(activity)[SavedClipsViewModel::class.java]
    }

    @After
    fun stopStub() = stub.stop()

    /** The FAB's openEditor, the editor's fields and its Save button. */
    private fun save(title: String, body: String, protect: Boolean = false): SavedClip {
        vm.openEditor(null)
        vm.editText { it.copy(title = title, body = body, isProtected = protect) }
        SettingsActionFunction(vm, 2)()
        StubSession.waitFor("saved $title") { state.editor == null && state.clips.any { it.title == title } }
        return state.clips.single { it.title == title }
    }

    private fun stored(): List<SavedClip> = runBlocking { vm.repository.clipDao.getAll(vm.repository.readAccessToken()!!) }

    @Test
    fun twoClipsSavedAndListed() {
        save("Wifi", "hunter2")
        // A clip opened with a prefilled body (as saving from the history tabs does) takes its title from it.
        vm.openEditor("second clip body")
        SettingsActionFunction(vm, 2)()
        StubSession.waitFor("second clip") { state.clips.size == 2 && state.editor == null }
        assertEquals(activity.getString(R.string.saved_clip_saved), state.message)
        assertEquals(setOf("Wifi" to "hunter2", "second clip body" to "second clip body"), stored().map { it.title to it.plainBody }.toSet())
        assertEquals(stored().map { it.id }, state.clips.map { it.id })
    }

    @Test
    fun emptyClipRefused() {
        vm.openEditor(null)
        SettingsActionFunction(vm, 2)()
        assertEquals(activity.getString(R.string.saved_content_required), state.message)
        assertNotNull(state.editor)
        assertTrue(stored().isEmpty())
    }

    @Test
    fun editReplacesBodyInPlace() {
        val wifi = save("Wifi", "hunter2")
        // The row's edit action opens the editor with the body; Save replaces it under the same id.
        SavedClipActionHandler(vm, wifi, 3)()
        StubSession.waitFor("editor") { state.editor?.body == "hunter2" && state.editor?.id == wifi.id }
        vm.editText { it.copy(body = "hunter3") }
        SettingsActionFunction(vm, 2)()
        StubSession.waitFor("edit saved") { state.editor == null && state.clips.single().plainBody == "hunter3" }
        val row = stored().single()
        assertEquals(wifi.id to wifi.createdAtUtc, row.id to row.createdAtUtc)
        assertEquals("hunter3", row.plainBody)
    }

    @Test
    fun protectedClipRevealsAfterAuthentication() {
        val pin = save("Bank PIN", "4321", protect = true)
        // Only ciphertext is stored.
        val row = stored().single()
        assertTrue(row.isProtected)
        assertNull(row.plainBody)
        assertFalse(row.encryptedBody!!.contains("4321"))
        // Reveal (the row's Show content) needs the screen lock: the action waits for it.
        SavedClipActionHandler(vm, pin, 1)()
        StubSession.waitFor("auth asked") { state.authPending }
        assertNull(state.revealed[pin.id])
        // The user confirms the screen lock; SavedClipsTab's launcher resumes on RESULT_OK.
        FakeAndroidKeyStore.authenticate()
        vm.resumePendingAction()
        StubSession.waitFor("revealed") { state.revealed[pin.id] == "4321" && !state.authPending }
        // Conceal hides the body again.
        SavedClipActionHandler(vm, pin, 2)()
        assertNull(state.revealed[pin.id])
    }

    @Test
    fun copyWritesPhoneClipboardAndMarksUsed() {
        val wifi = save("Wifi", "hunter2")
        // The row's copy button.
        ClipboardItemAction(vm, wifi, activity, 2).invoke()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        StubSession.waitFor("clipboard") { clipboard.primaryClip?.getItemAt(0)?.text?.toString() == "hunter2" }
        StubSession.waitFor("marked used") { stored().single().useCount == 1 }
        assertNotNull(stored().single().lastUsedAtUtc)
    }

    @Test
    fun favouriteMovesClipToTop() {
        val first = save("Wifi", "hunter2")
        save("Door", "1234")
        assertEquals(listOf("Door", "Wifi"), state.clips.map { it.title })
        // The row menu's favourite.
        SavedClipActionHandler(vm, first, 4)()
        StubSession.waitFor("favourite") { state.clips.first().let { it.id == first.id && it.isFavorite } }
        assertEquals(listOf(true, false), stored().map { it.isFavorite })
    }

    @Test
    fun deleteAfterConfirm() {
        val wifi = save("Wifi", "hunter2")
        val door = save("Door", "1234")
        // The row's delete asks to confirm; the dialog's Delete removes it.
        SavedClipActionHandler(vm, wifi, 5)()
        assertEquals(wifi.id, state.confirmDelete?.id)
        SettingsActionFunction(vm, 5)()
        StubSession.waitFor("delete") { state.clips.map { it.id } == listOf(door.id) && state.confirmDelete == null }
        assertEquals(listOf(door.id), stored().map { it.id })
    }

    @Test
    fun signOutDeletesSavedClipsWhenAsked() {
        val userId = vm.repository.readAccessToken()!!
        save("Wifi", "hunter2")
        // Settings > Sign out, with the dialog's "delete saved clips" ticked.
        val settings = ViewModelProvider(activity)[SettingsViewModel::class.java]
        settings.showLogoutDialog()
        settings.setLogoutDeleteSavedClips(true)
        settings.logout(activity)
        StubSession.waitFor("signed out") { vm.repository.readAccessToken() == null }
        StubSession.waitFor("clips gone") { runBlocking { vm.repository.clipDao.getAll(userId) }.isEmpty() }
    }

    @After fun endActivities() = StubSession.endActivities()

    companion object {
        @JvmStatic
        @org.junit.BeforeClass
        fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}
