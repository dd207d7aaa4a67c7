package app.auth

/** What an invite link joins: this account as a new device, a shared folder, or a contact. */
enum class InviteKind { AccountDevice, FolderShare, ContactInvite }
