package com.pritabex.app.data.repository

/** A share link this device finished uploading, as recorded after the relay confirmed it. */
internal data class ShareLinkEntity(
    val id: String,
    val accountId: String,
    val token: String,
    val fileName: String,
    val sizeBytes: Long,
    val sha256: String,
    val url: String,
    val expiryDate: String?,
    val downloadLimit: Int?,
    val downloadsUsed: Int?,
    val isActive: Boolean,
    val deletedAt: String?,
    val createdAt: String,
    val updatedAt: String,
)

/** Keeps the link's URL (with its key fragment) so the list and copy can show it later. */
internal fun ProtectedShareLinkStore.upsertEvent(entity: ShareLinkEntity) =
    saveCompletedLink(CompletedLink(entity.accountId, entity.id, entity.fileName, entity.sizeBytes, entity.url))
