/*
 * Resets dialog and pending-action state, then restores only what belongs to the identity the
 * token store currently holds. Dialog targets and retention inputs are always cleared. The
 * session, upload, pending-link and pending-download groups are each saved, cleared, then written
 * back only if their owner check passes. As a result, state from another identity stays cleared.
 * When the identity cannot be read, every group stays cleared.
 */
package app.ui.files

import androidx.compose.runtime.MutableState
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.toGrant
import com.pritabex.app.data.db.CachedFile

fun restoreState(
    retentionFile: MutableState<CachedFile?>,
    renameFile: MutableState<CachedFile?>,
    sizeFile: MutableState<CachedFile?>,
    retentionInput: MutableState<String>,
    retentionDays: MutableState<String>,
    sessionId: MutableState<String?>,
    sessionOwner: MutableState<String?>,
    sessionFolder: MutableState<String?>,
    sessionKind: MutableState<String?>,
    sessionEpoch: MutableState<Long?>,
    uploadIntent: MutableState<ClipboardSessionIdentity?>,
    uploadResume: MutableState<Boolean>,
    pendingLink: MutableState<ContactFilePickerIntent?>,
    pendingDownload: MutableState<ContactFilePickerIntent?>,
    pendingDownloadFiles: MutableState<List<CachedFile>>,
    pendingLinkReviewId: MutableState<String?>,
    pendingLinkV2: MutableState<SharedLinkFragmentV2Params?>,
    viewModel: FilesViewModel,
) {
    retentionFile.value = null
    renameFile.value = null
    sizeFile.value = null
    // 1440 / 60 is 24, so the retention input resets to "24".
    retentionInput.value = (1440 / 60).toString()
    retentionDays.value = ""

    // These values are saved before the clears below overwrite them.
    val sessionId0 = sessionId.value
    val sessionOwner0 = sessionOwner.value
    val sessionFolder0 = sessionFolder.value
    val sessionKind0 = sessionKind.value
    val sessionEpoch0 = sessionEpoch.value
    val uploadIntent0 = uploadIntent.value
    val uploadResume0 = uploadResume.value
    val pendingLink0 = pendingLink.value
    val pendingDownload0 = pendingDownload.value
    val pendingDownloadFiles0 = pendingDownloadFiles.value
    val pendingLinkReviewId0 = pendingLinkReviewId.value
    val pendingLinkV2_0 = pendingLinkV2.value

    uploadResume.value = false
    uploadIntent.value = null
    sessionId.value = null
    sessionOwner.value = null
    sessionFolder.value = null
    sessionKind.value = null
    sessionEpoch.value = null
    pendingLink.value = null
    pendingDownload.value = null
    pendingDownloadFiles.value = emptyList()
    pendingLinkReviewId.value = null
    pendingLinkV2.value = null

    // Only restore state that still belongs to the current identity.
    val currentIdentity = runCatching { viewModel.tokenStore.getIdentity() }.getOrNull()
    // If getIdentity throws or returns null, every group stays at its cleared value.
    if (currentIdentity != null) {
        // The session comes back only when it matches on accountId, deviceId, relayUrl and epoch.
        // A null saved epoch fails this check.
        if (sessionId0 != null && sessionOwner0 == currentIdentity.accountId &&
            sessionFolder0 == currentIdentity.deviceId &&
            sessionKind0 == currentIdentity.relayUrl &&
            sessionEpoch0 != null && currentIdentity.epoch == sessionEpoch0
        ) {
            sessionId.value = sessionId0
            sessionOwner.value = sessionOwner0
            sessionFolder.value = sessionFolder0
            sessionKind.value = sessionKind0
            sessionEpoch.value = sessionEpoch0
        }
        // The whole identity is compared with ==. The resume flag comes back only together with
        // its upload intent.
        if (uploadIntent0 == currentIdentity) {
            uploadIntent.value = uploadIntent0
            uploadResume.value = uploadResume0
        }
        // A null pending link has a null owner, which never equals the non-null identity, so it
        // stays cleared. Its review id is restored only together with it.
        if (pendingLink0?.owner == currentIdentity) {
            pendingLink.value = pendingLink0
            pendingLinkReviewId.value = pendingLinkReviewId0
        }
        // The file list is restored only together with its download intent.
        if (pendingDownload0?.owner == currentIdentity) {
            pendingDownload.value = pendingDownload0
            pendingDownloadFiles.value = pendingDownloadFiles0
        }
        // The V2 link stores an ownerKey, which is converted with toGrant before comparing. If no
        // V2 link was pending, the left side is null, so the check fails.
        if (pendingLinkV2_0?.let { toGrant(it.ownerKey) } == currentIdentity) {
            pendingLinkV2.value = pendingLinkV2_0
        }
    }
}
