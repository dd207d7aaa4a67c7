/*
 * Immutable state of the join screen, replaced by copy on each change; every field except
 * deviceName has a default, so a new state needs only a device name, and rehomeHasSavedClips
 * starts true.
 */
package app.auth

data class JoinUiState(
    val inviteLink: String = "",
    val deviceName: String,
    val openedFromLink: Boolean = false,
    val isLoading: Boolean = false,
    val error: String? = null,
    val pendingMembershipFolderId: String? = null,
    val pendingMembershipUserId: String? = null,
    val inviteKind: InviteKind? = null,
    val isResolvingInviteKind: Boolean = false,
    val waitingForDeviceApproval: Boolean = false,
    val pairingFingerprint: String? = null,
    val approvalStatus: String? = null,
    val showRehomePrompt: Boolean = false,
    val rehomeHasSavedClips: Boolean = true,
    val rehomeSavedClipsAcknowledged: Boolean = false,
)
