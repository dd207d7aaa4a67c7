package com.pritabex.app.data.repository

import com.pritabex.app.data.api.AuthRequestSessionChangedException
import com.pritabex.app.data.clipboard.ContactTrustStatus
import com.pritabex.app.data.db.OutboxItem
import io.sentry.Sentry
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import retrofit2.Response
import app.clipboard.ClipboardSecurityException
import security.ContactTrustStoreState
import app.clipboard.ManualTransferCrypto
import session.AuthSession
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.SessionMismatchException
import sharedfolder.BrowseTarget
import app.ui.sharedfolder.BrowseViewModel
import worker.OutboxWorkScheduler

class ManualTransferCoroutine(
  private val repository: ManualTransferE2eRepository,
  private val sessionIdentity: ClipboardSessionIdentity,
  private val displayedOfferDigest: String,
  private val displayedCounterpartId: String,
  private val transferId: String,
) {
  suspend fun acceptManualE2eTransfer(): Response<*> {
    val sessionChanged = repository.deriveSessionChanged()
    // The session must still be the one this screen was built for; a switched account fails here
    // before any network call.
    ManualTransferCrypto.require(
      "manual_e2e_session_changed",
      sessionChanged.identity == sessionIdentity,
    )
    repository.refreshTransferState(sessionChanged, false)
    val offers = repository.unwrapResponseBody(repository.api.getContactTransferOffers(), sessionChanged)
    // An id that is listed more than once counts as unavailable.
    val offer = offers.singleOrNull { it.id == transferId }
      ?: throw ClipboardSecurityException("manual_e2e_offer_unavailable")
    val counterpart = offer.counterpartUserId
      ?: throw ClipboardSecurityException("manual_e2e_wrong_recipient")
    // The offer the user saw must still match the listed one in digest and counterpart, so
    // accepting cannot approve an offer that was swapped after display.
    ManualTransferCrypto.require(
      "manual_e2e_displayed_offer_changed",
      displayedOfferMatches(displayedOfferDigest, displayedCounterpartId, offer.e2eDigest, counterpart),
    )
    val response = repository.api.manualE2eEnvelope(transferId)
    val envelope = repository.unwrapResponseBody(response, sessionChanged)
    // The envelope must describe exactly the listed offer. The name, length and hash must agree,
    // the offer must still be pending, and the listed hash is lowercased before it is compared
    // with wireHash.
    ManualTransferCrypto.require(
      "manual_e2e_transfer_metadata_changed",
      offer.e2eDigest == envelope.admission.digest() &&
        offer.e2e?.admission?.digest() == envelope.admission.digest() &&
        offer.status == "pending" &&
        offer.originalFileName == envelope.admission.context.fileName &&
        offer.sizeBytes == envelope.admission.wireLength &&
        offer.contentHash?.lowercase() == envelope.admission.wireHash,
    )
    val trustResult = repository.resolveSenderTrust(sessionChanged, transferId, envelope, counterpart)
    val security = trustResult.security
    // A first-use key needs a completed review ending in Tofu. Tofu or Verified keys need a Ready
    // stored record. Any other status skips these checks.
    when (security.status) {
      ContactKeyStatus.FirstUse -> {
        repository.ensureSameSession(sessionChanged)
        val review = repository.contactReviews.review(trustResult.security)
        ManualTransferCrypto.require(
          "manual_e2e_contact_security_review_required",
          review is ContactReviewCompleted &&
            (review.value as ContactSecurityState).status == ContactKeyStatus.Tofu,
        )
        repository.ensureSameSession(sessionChanged)
      }
      ContactKeyStatus.Tofu, ContactKeyStatus.Verified -> {
        val keySet = security.keySet
          ?: throw ClipboardSecurityException("manual_e2e_contact_security_review_required")
        val loaded = repository.trustStore.load(security.scope)
        repository.ensureSameSession(sessionChanged)
        val record = loaded.record
        ManualTransferCrypto.require(
          "manual_e2e_contact_security_review_required",
          loaded.state == ContactTrustStoreState.Ready && record != null,
        )
        // The stored record is rewritten only if its key set differs or it is no longer Current.
        if (!MessageDigest.isEqual(record!!.currentKeySet.hash(), keySet.hash()) ||
          record.status != ContactTrustStatus.Current
        ) {
          val revision = record.revision
          // The update carries the revision just read, and the result is checked again rather than
          // assumed.
          val updated = repository.trustStore.update(trustResult.security.scope, revision) { current ->
            current.withAcceptedKeySet(keySet, revision)
          }
          repository.ensureSameSession(sessionChanged)
          val updatedRecord = updated.record
          ManualTransferCrypto.require(
            "manual_e2e_contact_security_review_required",
            updatedRecord != null &&
              updatedRecord.status == ContactTrustStatus.Current &&
              MessageDigest.isEqual(updatedRecord.currentKeySet.hash(), keySet.hash()),
          )
        }
      }
      else -> Unit
    }
    repository.acceptInboundEnvelope(sessionChanged, transferId, envelope, false)
    // This check runs after acceptInboundEnvelope, and a non-empty receiverDevice makes the accept
    // fail.
    ManualTransferCrypto.require(
      "manual_e2e_not_contact_offer",
      envelope.admission.context.receiverDevice.isEmpty(),
    )
    // The lock key includes the transfer id, so decryptions of the same transfer run one at a
    // time.
    val receipt = repository.runLocked(sessionChanged, "inbox:$transferId") {
      repository.decryptEnvelope(sessionChanged, transferId, envelope)
    }
    repository.ensureSameSession(sessionChanged)
    // The receipt is sent only after decryption succeeded and the session is still unchanged.
    val accepted = repository.api.acceptContactTransfer(transferId, repository.encodeReceipt(receipt))
    repository.ensureSameSession(sessionChanged)
    return accepted
  }
}

internal suspend fun runWithOwner(
  runner: SessionTaskRunner,
  session: AuthSession,
  first: () -> Unit,
  second: () -> Unit,
): Boolean = runner.mutex.withLock {
  try {
    // A session mismatch returns false instead of propagating, and it is always caught while the
    // mutex is held.
    runner.sessions.runInSession(session) { runner.runActions(first, second) }
  } catch (e: SessionMismatchException) {
    false
  }
}

internal suspend fun sendFiles(
  owner: AccountOwner,
  repository: ManualOutboxRepository,
  expectedIdentity: ClipboardSessionIdentity?,
  files: List<PickedFile>,
  targetDeviceId: String,
  targetLabel: String,
): String {
  val context = repository.context
  val sessions = repository.sessions
  val ownerGuard = repository.ownerGuard
  // The identity is compared before activate, so a different signed-in account is never activated
  // here.
  if (expectedIdentity != null && owner.identity != expectedIdentity) {
    throw IllegalArgumentException("The signed-in account changed before preparing the selected files")
  }
  if (expectedIdentity != null) {
    sessions.activate(expectedIdentity)
  }
  val session = sessions.sessionFor { repository.openSession(owner, expectedIdentity) }
  val size = files.size
  // Batches hold 2 to 100 files inclusive; 1 or 101 files are rejected.
  if (2 > size || size >= 101) {
    throw IllegalArgumentException("A batch must contain 2\u2013100 files")
  }
  if (!repository.receiverSupportsBatches(targetDeviceId, session)) {
    throw IllegalArgumentException("Update and open Linkfern on the receiving device before sending multiple files")
  }
  ownerGuard.ensureCurrent(owner)
  val clientBatchId = UUID.randomUUID().toString()
  val batch = ManualBatch(files.size, 16, "pending", owner.ownerScope, clientBatchId, null)
  val outbox = File(context.filesDir, "manual-outbox")
  outbox.mkdirs()
  val copiedFiles = ArrayList<File>()
  try {
    val items = files.mapIndexed { index, file ->
      ownerGuard.ensureCurrent(owner)
      // For example, the third file gets "queued_<clientBatchId>_2", which is unique within the
      // batch.
      val itemId = "queued_${clientBatchId}_$index"
      val target = File(outbox, itemId)
      copyStreamToFile(target, file.openStream())
      copiedFiles.add(target)
      ownerGuard.ensureCurrent(owner)
      OutboxItem(
        id = itemId,
        fileName = sanitizeFileName(file.name),
        displayName = sanitizeFileName(file.name),
        sizeBytes = target.length(),
        createdAt = Instant.now().toString(),
        priority = 1,
        status = "queued",
        batchId = batch.batchId(),
        targetDeviceId = targetDeviceId,
        localPath = target.absolutePath,
        targetLabel = targetLabel,
        mimeType = file.mimeType,
      )
    }
    // Items are enqueued only while the owner is still current. Anything other than true throws,
    // which triggers the cleanup below.
    val stored = ownerGuard.runIfCurrent(owner) { repository.enqueue(items) }
    if (stored != true) {
      throw IllegalStateException("The signed-in account changed while preparing the transfer")
    }
    ownerGuard.ensureCurrent(owner)
    OutboxWorkScheduler.schedule(context)
    return clientBatchId
  } catch (e: Exception) {
    // Remove what was already copied, even if the caller was cancelled.
    withContext(NonCancellable) {
      repository.discardBatch(owner, copiedFiles, batch)
    }
    throw e
  }
}

internal suspend fun createFolder(
  viewModel: BrowseViewModel,
  target: BrowseTarget,
  shareId: String,
  parentPath: String,
  requestedName: String,
  pendingNames: ArrayList<String>,
  onResult: (FolderActionResult) -> Unit,
  mode: FolderCreationMode,
) {
  val repository = viewModel.repository
  val creatingFolder = viewModel.creatingFolder
  try {
    val session = viewModel.session?.let { repository.sessions.refresh(it) }
      ?: repository.sessions.current()
    viewModel.session = session
    repository.client.bindSession(session, false)
    val listing = repository.client.listDirectory(target.device, shareId, parentPath, session, 15000L)
    // If the listing cannot be read, existing names are unknown, so a 6-character random suffix
    // makes a clash unlikely.
    val name = when (listing) {
      is ListingLoaded -> uniqueFolderName(requestedName, listing.entries.map { it.name } + pendingNames)
      is ListingUnavailable -> withSuffix(
        uniqueFolderName(requestedName, pendingNames),
        UUID.randomUUID().toString().take(6),
      )
    }
    val path = childPath(parentPath, name)
    if (path == null) {
      onResult(FolderActionFailure(FolderFailureReason.InvalidName, null))
      return
    }
    val result = viewModel.repository.createFolder(shareId, path, session, mode)
    // The result is reported only if the screen is still active on the same share.
    if (viewModel.isActive && viewModel.activeShareId == shareId) {
      onResult(result)
    }
  } catch (e: CancellationException) {
    // Cancellation is rethrown so it is never reported as a folder failure.
    throw e
  } catch (e: AuthRequestSessionChangedException) {
    // The account switched meanwhile; the result no longer belongs to this screen.
  } catch (e: Exception) {
    // A reporting failure is swallowed so the user still gets a result.
    try {
      Sentry.withScope { Sentry.captureException(e) }
    } catch (ignored: Exception) {
    }
    if (viewModel.isActive && viewModel.activeShareId == shareId) {
      val reason = if (e is IOException) FolderFailureReason.Network else FolderFailureReason.Failed
      onResult(FolderActionFailure(reason, null))
    }
  } finally {
    // The flag is cleared on every path, including the early return and cancellation.
    creatingFolder.value = false
  }
}
