/*
 * Runs one of seven suspend operations picked by `kind`, and each branch casts the two untyped
 * arguments to the types it needs, so a wrong argument throws ClassCastException only when
 * invoked. Kinds 0, 1 and 5 return contact or device API responses, 2 marks outbox items expired,
 * 3 lists a user's finished batches, 4 upserts outbox items, and any other kind fetches share link
 * upload limits.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.api.dto.CreateContactInviteRequestDto
import com.pritabex.app.data.api.dto.ResolveContactInviteRequestDto
import com.pritabex.app.data.db.OutboxItem
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.ParsedInvite
import java.time.Instant
import java.util.ArrayList

class ApiCallLambda(
    private val arg1: Any?,
    private val arg2: Any?,
    private val kind: Int,
) : suspend () -> Any? {

    override suspend fun invoke(): Any? =
        when (kind) {
            0 -> (arg1 as ContactsRepository).api.resolveContactInvite(
                with(arg2 as ParsedInvite) { ResolveContactInviteRequestDto(inviteId, secret) },
            )
            1 -> (arg1 as ContactsRepository).api.createContactInvite(
                with(arg2 as ContactInviteSession) { CreateContactInviteRequestDto(deviceId, deviceName) },
            )
            2 -> (arg1 as ManualTransferRepository).run {
                sessionStore.requireIdentity(arg2 as ClipboardSessionIdentity)
                outboxDao.markExpiredByExpiry(Instant.now().toString())
            }
            3 -> {
                val items = (arg1 as BatchUploader).outboxDao.getAllBatchItems()
                // Records whose bundleId fails to parse are dropped; each kept job is later
                // matched to its items by comparing their bundleId with buildKey().
                val jobs = items.mapNotNull { batch -> ManualTransferHelpers.parseBatchRecord(batch.bundleId) }
                // Distinct batches of this user whose outbox items are complete
                (arg2 as String).let { userId ->
                    jobs.filter { it.ownerScope == userId }.filter { job -> !BundleChecks.hasIncompleteItems(job, items.filter { it.bundleId == job.buildKey() }) }.distinctBy(ManualTransferBatchMarker::buildKey)
                }
            }
            4 -> {
                (arg1 as ManualTransferRepository).outboxDao.upsertAll(arg2 as ArrayList<OutboxItem>)
                // The upsert's result is discarded, so this branch yields true whenever the call
                // returns without throwing.
                true
            }
            5 -> (arg1 as DeviceRepository).api.getMyDevices(false, arg2 as AuthSessionSnapshot)
            else -> (arg1 as ShareLinkRepository).run {
                // This bare cast throws on a wrong type and otherwise smart-casts arg2 for the
                // calls below.
                arg2 as ClipboardSessionIdentity
                verifySession(arg2)
                // The session is checked before and after the request, and the response is
                // returned only if both checks finish.
                val response = api.getShareLinkUploadLimits(arg2)
                verifySession(arg2)
                response
            }
        }
}
