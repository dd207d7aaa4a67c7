package contacts

enum class Presence { Online, Offline, Unavailable }

enum class ContactDirection { Incoming, Outgoing }

enum class FolderRole { Owner, Editor, Reader, Unknown }

enum class InviteErrorCode {
    Invalid, Expired, Revoked, AlreadyUsed, OwnInvite, Unavailable, NotContactInvite, Forbidden,
    DeviceKeyUnavailable, ServerTooOld, Failed,
}

data class AllowedActions(
        val canCreateInvitation: Boolean,
        val canRemoveContact: Boolean,
        val canRenameContact: Boolean,
        val canShareFolder: Boolean
)
