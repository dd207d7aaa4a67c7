/*
 * Reads the first clipboard item as text and either sends it or places it in the contact pairing
 * draft. Both functions capture the clip synchronously and stop early while isBusy reports busy or
 * when no identity is stored. They set a progress flag in uiState and then check the text inside a
 * viewModelScope coroutine. Blank text, or text above ClipboardCodec.MAX_TEXT_BYTES in UTF-8,
 * shows the oversized message and clears the flag. Accepted text is passed to
 * FingerprintCache.remember before it is used.
 */
package app.ui.clipboard

import android.content.ClipboardManager
import android.content.Context
import androidx.lifecycle.viewModelScope
import app.clipboard.FingerprintCache
import app.share.upload.ClipboardCodec
import com.foldpair.app.R
import kotlinx.coroutines.launch

fun ClipboardViewModel.readAndRouteClipboard(context: Context) {
    // The clip is read before the busy and identity checks, so it reflects the clipboard at the
    // moment of the call, not when the coroutine runs.
    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    val clipData = clipboardManager?.primaryClip
    if (isBusy(uiState.value)) return
    val identity = tokenStore.getIdentity() ?: return
    updateState(uiState.value.copy(error = null, isSharingClipboard = true, statusMessage = null))
    viewModelScope.launch {
        val itemText = clipData
            ?.takeIf { clip -> clip.itemCount > 0 }
            ?.getItemAt(0)
            ?.coerceToText(context)
            ?.toString()
            ?.takeIf { text -> text.isNotBlank() }
        // The limit counts UTF-8 bytes, not characters: 1,000 three-byte characters count as 3,000
        // bytes. Missing or blank text also gets the oversized message.
        if (
            itemText.isNullOrBlank() ||
            itemText.toByteArray(Charsets.UTF_8).size > ClipboardCodec.MAX_TEXT_BYTES
        ) {
            showError(appContext.getString(R.string.msg_clipboard_oversized))
            updateStateForOwner(identity) { copy(isSharingClipboard = false) }
            return@launch
        }
        FingerprintCache.remember(itemText)
        // The sharing flag is cleared before the send takes over with its own picker state.
        updateStateForOwner(identity) { copy(isSharingClipboard = false) }
        sendText(itemText)
    }
}

fun ClipboardViewModel.readClipboardIntoContactDraft(context: Context) {
    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    val clipData = clipboardManager?.primaryClip
    if (isBusy(uiState.value)) return
    // The counter is bumped before the session check, so even a call that stops there makes any
    // earlier read's id stale.
    val requestId = ++clipboardReadRequestId
    if (!tokenStore.hasSession()) {
        showError("Not connected \u2014 check your invite link")
        return
    }
    val identity = tokenStore.getIdentity() ?: return
    updateState(uiState.value.copy(error = null, statusMessage = null, isReadingPairingClipboard = true))
    viewModelScope.launch {
        val itemText = clipData
            ?.takeIf { clip -> clip.itemCount > 0 }
            ?.getItemAt(0)
            ?.coerceToText(context)
            ?.toString()
            ?.takeIf { text -> text.isNotBlank() }
        if (
            itemText.isNullOrBlank() ||
            itemText.toByteArray(Charsets.UTF_8).size > ClipboardCodec.MAX_TEXT_BYTES
        ) {
            showError(appContext.getString(R.string.msg_clipboard_oversized))
            updateStateForOwner(identity) { copy(isReadingPairingClipboard = false) }
            return@launch
        }
        FingerprintCache.remember(itemText)
        // A newer read has started; leave the draft to it.
        if (requestId != clipboardReadRequestId) return@launch
        // Only the newest read reaches this line, so its text replaces any earlier draft.
        updateState(uiState.value.copy(isReadingPairingClipboard = false, pairingClipboardDraft = itemText))
    }
}
