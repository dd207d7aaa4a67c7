/*
 * Packs many small UI callbacks into one function object, picked by caseId. arg1 and arg2 are the
 * values captured when the callback was built, and p1 is the value from the event. Every case
 * casts those three values to the types it expects, so an id paired with the wrong arguments
 * throws at its first cast. The numbered cases write Compose state, preferences or view-model
 * fields and return Unit. The fallback case registers a lifecycle observer and returns a
 * disposable effect object.
 */
package app.ui.devices

import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import app.ui.contacts.LifecycleCallbackAdapter
import app.ui.clipboard.ClipboardDisposableEffect
import app.ui.remotefiles.Crumb
import app.ui.remotefiles.FileListState
import app.ui.remotefiles.RemoteBrowseViewModel
import app.auth.SignInViewModel
import com.pritabex.app.MainActivity
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.model.DeviceLinkResponse
import com.pritabex.app.data.repository.DeviceLinkSession

/** Shared one-argument callback; [caseId] selects the behaviour, [arg1] and [arg2] are its captured values. */
class CallbackFunction(val caseId: Int, val arg1: Any?, val arg2: Any?) : (Any?) -> Any? {

    /**
     * caseId never changes, so each instance always runs the same branch.
     */
    override fun invoke(p1: Any?): Any? {
        when (caseId) {
            0 -> {
                val viewModel = arg1 as DevicesViewModel
                val session = arg2 as DeviceLinkSession
                val response = p1 as DeviceLinkResponse
                // The session and response are stored together; LinkCollector clears both once the
                // token store's valid session no longer matches this session.
                viewModel.joinRepository = session
                viewModel.actionResult.value = response
                return Unit
            }

            1 -> {
                val pageState = arg1 as MutableIntState
                val selectionState = arg2 as MutableState<Any?>
                val page = p1 as Int
                pageState.intValue = page
                // Clearing the selection on a page change keeps an item chosen on the old page
                // from staying selected.
                selectionState.value = null
                return Unit
            }

            3 -> {
                val viewModel = arg1 as SignInViewModel
                val fieldState = arg2 as MutableState<TextFieldValue>
                val value = p1 as TextFieldValue
                // The field keeps the full TextFieldValue, selection included, while the view
                // model gets only the text.
                fieldState.value = value
                viewModel.updateEmail(value.text)
                return Unit
            }

            4 -> {
                val prefs = arg1 as SharedPreferences
                val expandedState = arg2 as MutableState<Boolean>
                val expanded = p1 as Boolean
                expandedState.value = expanded
                // apply persists asynchronously; the in-memory state is already updated, so the UI
                // does not wait on the write.
                prefs.edit().putBoolean("remote_help_expanded", expanded).apply()
                return Unit
            }

            5 -> {
                val errorState = arg1 as MutableState<Any?>
                val flagState = arg2 as MutableState<Boolean>
                val confirmed = p1 as Boolean
                errorState.value = null
                // The error is always cleared, but the flag is only ever set to true here and
                // never reset.
                if (confirmed) flagState.value = true
                return Unit
            }

            6 -> {
                val viewModel = arg1 as RemoteBrowseViewModel
                val listState = arg2 as FileListState
                val entry = p1 as BrowseEntry
                // With no action token, or no session found for it, the click does nothing.
                val pair = listState.actionToken?.let { viewModel.findSession(it) }
                if (pair != null) {
                    val (state, session) = pair
                    val current = state as? FileListState
                    // The entry must still be in the current listing, so a click on an entry from
                    // an older listing is ignored.
                    if (current != null && current.entries.contains(entry)) {
                        val device = current.device
                        // Adds the entry as the last breadcrumb; for example [root] plus entry
                        // docs becomes [root, docs].
                        val crumbs = current.crumbs + Crumb(entry.name, entry.path)
                        viewModel.launchGuarded(session, false) { id -> viewModel.loadFolder(device, crumbs, session, id) }
                    }
                }
                return Unit
            }

            13 -> {
                val activity = arg1 as MainActivity
                val dialogState = arg2 as MutableState<Boolean>
                val rawLink = p1 as String
                // Hands the link to the activity's deep-link handling and then closes the dialog.
                activity.consumeDeepLinkFromActivityIntent(Uri.parse(rawLink))
                dialogState.value = false
                return Unit
            }

            // Ids 2 and 7 to 12 and the old last branch were library internals (the real
            // libraries run those); every other id is the resume counter below.
            else -> {
                val lifecycleOwner = arg1 as androidx.lifecycle.LifecycleOwner
                val countState = arg2 as MutableIntState
                // The observer wraps the counter state with mode 2, and the returned effect holds
                // the owner and observer together.
                val lifecycleObserver = LifecycleCallbackAdapter(countState, 2)
                lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
                return ClipboardDisposableEffect(9, lifecycleOwner, lifecycleObserver)
            }

        }
    }
}
