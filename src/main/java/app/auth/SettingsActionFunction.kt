/*
 * Maps numeric action ids to zero-argument callbacks on the saved-clip and settings view models
 * and on MainActivity. One class covers every action: actionId picks both the code that invoke
 * runs and the owner, name and signature that site hands to the function reference base. The
 * receiver passed in must match the class that the id's branch casts to.
 */
package app.auth

import androidx.lifecycle.viewModelScope
import app.ui.savedclips.SavedClipsViewModel
import app.ui.settings.SettingsViewModel
import com.pritabex.app.MainActivity
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.launch
import app.clipboard3.SessionStore

class SettingsActionFunction(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    @JvmField val actionId: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function0<Any?> {
    /**
     * Sets arity and flags to 0 and takes owner, name and signature from site; for actionId 9 that
     * is SettingsViewModel, showDeviceNameDialog and showDeviceNameDialog()V.
     */
    constructor(receiver: Any?, actionId: Int) : this(0, receiver, site(actionId).first, site(actionId).second, site(actionId).third, 0, actionId)

    /**
     * Casts receiver to the type the id expects, so a receiver of another type throws
     * ClassCastException; any id other than 0 to 18 reaches the else branch.
     */
    override fun invoke(): Any? = when (actionId) {
        // Reads the store's authState property rather than calling a method.
        0 -> (receiver as SessionStore).authState
        1 -> (receiver as SavedClipsViewModel).let { viewModel ->
            val uiState = viewModel.mutableUiState
            // Read before the state is cleared so the protected check still sees the closing clip.
            val clip = uiState.value.detailClip
            // Closing the detail view always clears it; a protected clip's body is also hidden as
            // it closes.
            uiState.value = uiState.value.copy(detailClip = null, detailBody = null)
            if (clip != null && clip.isProtected) viewModel.concealClip(clip.id)
        }
        2 -> (receiver as SavedClipsViewModel).saveClip()
        // Closes the editor by setting it to null directly in the ui state.
        3 -> (receiver as SavedClipsViewModel).mutableUiState.let { uiState -> uiState.value = uiState.value.copy(editor = null) }
        4 -> (receiver as SavedClipsViewModel).dismissDialog()
        // Deletes the clip waiting in confirmDelete in a coroutine on viewModelScope, so invoke
        // returns before the delete ends; with no pending clip nothing runs.
        5 -> (receiver as SavedClipsViewModel).let { viewModel ->
            viewModel.mutableUiState.value.confirmDelete?.let { clip -> viewModel.viewModelScope.launch { viewModel.deleteClipNow(clip) } }
            Unit
        }
        6 -> (receiver as SavedClipsViewModel).dismissDialog()
        7 -> (receiver as SettingsViewModel).saveDeviceName()
        8 -> (receiver as SettingsViewModel).dismissDeviceNameDialog()
        9 -> (receiver as SettingsViewModel).showDeviceNameDialog()
        // Ids 10 and 11 run the same check.
        10, 11 -> (receiver as SettingsViewModel).checkBackgroundDeliveryNow()
        12 -> (receiver as SettingsViewModel).copySupportDiagnostics()
        13 -> (receiver as SettingsViewModel).promptManualContactKeyReset()
        14 -> (receiver as SettingsViewModel).dismissManualContactKeyReset()
        15 -> (receiver as SettingsViewModel).confirmManualContactKeyReset()
        16 -> (receiver as SettingsViewModel).dismissManualContactKeyReset()
        17 -> (receiver as SettingsViewModel).dismissDeviceNameDialog()
        // Ids 18 and above act on MainActivity; 19 and any larger id reset the local session.
        18 -> (receiver as MainActivity).loadStartupState()
        else -> (receiver as MainActivity).resetLocalSessionAfterStartupFailure()
    }

    companion object {
        // Owner class, name and JVM signature of the bound method for each action.
        private fun site(actionId: Int): Triple<Class<*>, String, String> = when (actionId) {
            6 -> Triple(SavedClipsViewModel::class.java, "cancelDelete", "cancelDelete()V")
            7 -> Triple(SettingsViewModel::class.java, "saveDeviceName", "saveDeviceName()V")
            8 -> Triple(SettingsViewModel::class.java, "dismissDeviceNameDialog", "dismissDeviceNameDialog()V")
            9 -> Triple(SettingsViewModel::class.java, "showDeviceNameDialog", "showDeviceNameDialog()V")
            10, 11 -> Triple(SettingsViewModel::class.java, "checkBackgroundDeliveryNow", "checkBackgroundDeliveryNow()V")
            12 -> Triple(SettingsViewModel::class.java, "copySupportDiagnostics", "copySupportDiagnostics()V")
            13 -> Triple(SettingsViewModel::class.java, "promptManualContactKeyReset", "promptManualContactKeyReset()V")
            15 -> Triple(SettingsViewModel::class.java, "confirmManualContactKeyReset", "confirmManualContactKeyReset()V")
            16 -> Triple(SettingsViewModel::class.java, "dismissManualContactKeyReset", "dismissManualContactKeyReset()V")
            18 -> Triple(MainActivity::class.java, "loadStartupState", "loadStartupState()V")
            19 -> Triple(MainActivity::class.java, "resetLocalSessionAfterStartupFailure", "resetLocalSessionAfterStartupFailure()V")
            else -> Triple(SavedClipsViewModel::class.java, "confirmDelete", "confirmDelete()V")
        }
    }
}
