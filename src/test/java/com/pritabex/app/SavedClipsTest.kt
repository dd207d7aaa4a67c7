package com.pritabex.app

import android.content.ClipboardManager
import androidx.lifecycle.ViewModelProvider
import app.auth.SettingsActionFunction
import app.ui.clipboard.ClipboardItemAction
import app.ui.savedclips.SavedClipActionHandler
import app.ui.savedclips.SavedClipsViewModel
import com.foldpair.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Saved clips from the app's start, signed in against the stub: add, list, edit, favourite, copy, delete. */
@RunWith(RobolectricTestRunner::class)
class SavedClipsTest {
    @Test
    fun savedClipsAddListEditFavouriteCopyDelete() {
        val stub = StubSession.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            AppStartTest.settle(activity.window.decorView, 5)
            StubSession.signIn(activity, stub, "saver@example.com")
            AppStartTest.settle(activity.window.decorView, 5)

            val vm = ViewModelProvider(activity)[SavedClipsViewModel::class.java]
            val state = { vm.uiState.value }

            // An empty clip is refused.
            vm.openEditor(null)
            SettingsActionFunction(vm, 2)()
            assertEquals(activity.getString(R.string.saved_content_required), state().message)

            // Two clips saved (the FAB's openEditor, the editor's fields, the Save button).
            vm.editText { it.copy(title = "Wifi", body = "hunter2") }
            SettingsActionFunction(vm, 2)()
            StubSession.waitFor("first clip") { state().clips.size == 1 && state().editor == null }
            vm.openEditor("second clip body")
            SettingsActionFunction(vm, 2)()
            StubSession.waitFor("second clip") { state().clips.size == 2 && state().editor == null }
            assertEquals(setOf("Wifi", "second clip body"), state().clips.map { it.title }.toSet())

            // Edit: the row's edit action opens the editor with the body; Save replaces it in place.
            val wifi = state().clips.single { it.title == "Wifi" }
            SavedClipActionHandler(vm, wifi, 3)()
            StubSession.waitFor("editor") { state().editor?.body == "hunter2" }
            vm.editText { it.copy(body = "hunter3") }
            SettingsActionFunction(vm, 2)()
            StubSession.waitFor("edit saved") { state().clips.any { it.id == wifi.id && it.plainBody == "hunter3" } }
            assertEquals(2, state().clips.size)

            // Favourite moves the second clip to the top.
            val second = state().clips.single { it.title == "second clip body" }
            SavedClipActionHandler(vm, second, 4)()
            StubSession.waitFor("favourite") { state().clips.first().let { it.id == second.id && it.isFavorite } }

            // Copy to the phone clipboard (the row's copy button).
            ClipboardItemAction(vm, state().clips.single { it.id == wifi.id }, activity, 2).invoke()
            val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
            StubSession.waitFor("clipboard") { clipboard.primaryClip?.getItemAt(0)?.text?.toString() == "hunter3" }

            // Delete: the row's delete asks to confirm, the dialog's Delete removes it.
            SavedClipActionHandler(vm, state().clips.single { it.id == wifi.id }, 5)()
            assertEquals(wifi.id, state().confirmDelete?.id)
            SettingsActionFunction(vm, 5)()
            StubSession.waitFor("delete") { state().clips.map { it.id } == listOf(second.id) && state().confirmDelete == null }
            println("saved clips left: ${state().clips.map { it.title }}")
        } finally {
            stub.stop()
        }
    }

    companion object {
        @JvmStatic
        @org.junit.BeforeClass
        fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}
