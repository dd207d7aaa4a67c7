package com.pritabex.app.data.db

import androidx.room.Dao
import androidx.room.Transaction

/**
 * The cached contacts snapshot of each account: contacts, invitations, shared folders and one meta
 * row.
 */
@Dao
interface ContactsDao {
    suspend fun getContacts(accountId: String): List<CachedContact>

    suspend fun getBlockedContacts(accountId: String): List<CachedContact>

    suspend fun getContact(accountId: String, contactUserId: String): CachedContact?

    suspend fun getInvitations(accountId: String): List<CachedContactInvitation>

    suspend fun getFolders(accountId: String): List<CachedContactFolder>

    suspend fun getMeta(accountId: String): ContactSnapshotMeta?

    suspend fun upsertContacts(contacts: List<CachedContact>)

    suspend fun upsertInvitations(invitations: List<CachedContactInvitation>)

    suspend fun upsertFolders(folders: List<CachedContactFolder>)

    suspend fun upsertMeta(meta: ContactSnapshotMeta)

    suspend fun clearContacts(ownerAccountId: String)

    suspend fun clearInvitations(ownerAccountId: String)

    suspend fun clearFolders(ownerAccountId: String)

    suspend fun clearMeta(ownerAccountId: String)

    /** Replaces the account's whole snapshot; the implementation runs it in one transaction. */
    @Transaction
    suspend fun replaceSnapshot(
        ownerAccountId: String,
        contacts: List<CachedContact>,
        invitations: List<CachedContactInvitation>,
        folders: List<CachedContactFolder>,
        meta: ContactSnapshotMeta,
    ) {
        clearContacts(ownerAccountId)
        clearInvitations(ownerAccountId)
        clearFolders(ownerAccountId)
        upsertContacts(contacts)
        upsertInvitations(invitations)
        upsertFolders(folders)
        upsertMeta(meta)
    }

    /** Drops every cached row of the account; the implementation runs it in one transaction. */
    @Transaction
    suspend fun clearAccount(ownerAccountId: String) {
        clearContacts(ownerAccountId)
        clearInvitations(ownerAccountId)
        clearFolders(ownerAccountId)
        clearMeta(ownerAccountId)
    }
}
