/*
 * Refreshes a session's sent manual-transfer outbox by fetching the server's list and applying
 * each entry through the repository. Auth errors end the run early: a device-session mismatch
 * re-establishes the device session, and other auth errors post a failed state. After a successful
 * fetch, locally known ids absent from the list are requested again by id and applied the same
 * way. Non-transient failures accumulate in `failed` and the first error message. The refresh is
 * then finished under the source lock and the final state is posted.
 */
package com.pritabex.app.data.repository

import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import app.clipboard3.ClipboardSessionIdentity

/** Refreshes the sent manual-transfer outbox of a session from the server. */
internal class OutboxRefreshLambda(
    private val sessionRef: Ref.ObjectRef<ClipboardSessionIdentity>,
    private val repository: ManualTransferRepository,
    private val sourceKey: String,
) : suspend (ClipboardSessionIdentity) -> Unit {

    override suspend fun invoke(session: ClipboardSessionIdentity) {
        // The shared ref is updated before any suspension, so whoever holds it sees the session
        // this run is working on.
        sessionRef.element = session
        val api = repository.api
        val database = repository.sessionStore
        val coordinator = repository.localStore
        val store = repository.store
        // The auth is loaded under the store lock and used only by the device-session mismatch
        // branch.
        val auth = database.runLocked { repository.loadRefreshAuth(session, sourceKey) }
        val response = api.getSentManualTransfers()
        // The identity is re-checked after each server call and each caught failure, before any
        // result is applied.
        database.requireIdentity(session)
        // A mismatch returns without posting state. Other auth codes post a state whose retryable
        // flag is false only for 401; for example, 403 is posted as retryable.
        if (response.code() in ManualTransferRepository.AUTH_ERROR_CODES) {
            val status = response.code()
            val errorBody = response.errorBody()?.use { it.string() }
            val parsed = ApiErrorParser.parseRelayError(response.code(), errorBody)
            when (parsed.second) {
                "device_session_mismatch" -> {
                    coordinator.ensureDeviceSession(auth)
                    database.isIdentityCurrent(session)
                    return
                }
                else -> repository.postTransferState(session, false, retryable = status != 401, error = parsed.second)
            }
            return
        }
        // A transient error status leaves `failed` false and `error` null, and yields an empty
        // list, so the run goes straight to finishing.
        var failed = !response.isSuccessful && !ManualTransferRepository.isTransientStatus(response.code())
        var error: String? = if (failed) {
            val errorBody = response.errorBody()?.use { it.string() }
            ApiErrorParser.parseRelayError(response.code(), errorBody).second
        } else {
            null
        }
        // This closes the error body on transient statuses, where nothing above consumed it.
        if (!response.isSuccessful) {
            response.errorBody()?.close()
        }
        // A successful response with a null body is treated as invalid and throws.
        val authoritative = if (response.isSuccessful) {
            response.body()
                ?: throw IllegalStateException("manual_transfer_outbox_refresh_invalid")
        } else {
            emptyList()
        }
        if (response.isSuccessful) {
            store.setHasSentTransfers(authoritative.isNotEmpty())
            database.requireIdentity(session)
        }
        // The linked set drops duplicate ids and keeps server order for the missing-id lookup.
        val authoritativeIds = authoritative.mapTo(linkedSetOf()) { it.id }
        for (dto in authoritative) {
            currentCoroutineContext().ensureActive()
            try {
                val applied = repository.processInBackground(
                    dto,
                    sourceKey,
                    session,
                )
                // A false result ends the whole run without finishing the refresh or posting
                // state.
                if (!applied) return
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                database.requireIdentity(session)
                // Transient failures are skipped without marking the refresh as failed.
                if (!ManualTransferRepository.isTransientFailure(e)) {
                    // Only the first error message is kept; later failures just set `failed`.
                    if (error == null) {
                        error = ManualTransferRepository.describeFailure(e)
                    }
                    failed = true
                }
            }
        }
        val missingIds = if (response.isSuccessful) {
            // The missing ids are computed under the source lock; a null result aborts without
            // posting state.
            coordinator.withSourceLock(sourceKey) {
                repository.findMissingTransferIds(session, authoritativeIds)
            } ?: return
        } else {
            emptyList()
        }
        if (missingIds.isNotEmpty()) {
            // Request the listed transfers explicitly by id.
            val recovered = api.getSentManualTransfers(missingIds.size, missingIds.joinToString(","))
            database.requireIdentity(session)
            if (!recovered.isSuccessful) {
                if (!ManualTransferRepository.isTransientStatus(recovered.code())) {
                    if (error == null) {
                        val errorBody = recovered.errorBody()?.use { it.string() }
                        error = ApiErrorParser.parseRelayError(recovered.code(), errorBody).second
                    }
                    failed = true
                }
                recovered.errorBody()?.close()
            } else {
                val transfers = recovered.body()
                    ?: throw IllegalStateException("manual_transfer_outbox_refresh_invalid")
                if (transfers.isNotEmpty()) {
                    // Preparation runs on the IO dispatcher, and only when at least one transfer
                    // came back.
                    withContext(Dispatchers.IO) { store.prepareRecoveredTransfers() }
                    database.requireIdentity(session)
                }
                for (dto in transfers) {
                    currentCoroutineContext().ensureActive()
                    try {
                        val applied = repository.processInBackground(
                            dto,
                            sourceKey,
                            session,
                        )
                        if (!applied) return
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        database.requireIdentity(session)
                        if (!ManualTransferRepository.isTransientFailure(e)) {
                            if (error == null) {
                                error = ManualTransferRepository.describeFailure(e)
                            }
                            failed = true
                        }
                    }
                }
            }
        }
        // Finishing takes the same source lock as the missing-id lookup.
        coordinator.withSourceLock(sourceKey) { repository.finishSentRefresh(session) }
        // `failed` is passed as the retryable flag, alongside the first recorded error or null.
        repository.postTransferState(session, false, retryable = failed, error = error)
    }

}
