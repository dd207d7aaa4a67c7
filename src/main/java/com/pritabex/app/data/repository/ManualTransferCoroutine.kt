package com.pritabex.app.data.repository

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import app.clipboard2.LeaseHelper
import app.ui.clipboard.submitReview
import app.clipboard2.NotificationHelper
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.SessionStore
import app.clipboard3.computeSessionKey
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.clipboard.ManualTransferE2ePreflight
import com.pritabex.app.data.clipboard.ManualTransferKeyEnvelope
import com.pritabex.app.data.db.CachedDeviceDao
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.db.CachedFileDao
import com.pritabex.app.data.db.OutboxDao
import com.pritabex.app.data.model.ManualTransferDto
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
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
import app.clipboard.ContactKeyStatus
import app.clipboard.advanceForFreshOffer
import com.pritabex.app.data.clipboard.ManualTransferEncryptedManifest
import app.clipboard.ManualTransferCrypto
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.SessionMismatchException
import java.net.URLConnection

class ManualTransferCoroutine(
  private val repository: ManualTransferE2eRepository,
  private val sessionIdentity: ClipboardSessionIdentity,
  private val displayedOfferDigest: String,
  private val displayedCounterpartId: String,
  private val transferId: String,
) {
  suspend fun acceptManualE2eTransfer(): Response<*> {
    val sessionChanged = repository.resolveScope()
    // The session must still be the one this screen was built for; a switched account fails here
    // before any network call.
    ManualTransferCrypto.require(
      "manual_e2e_session_changed",
      sessionChanged.identity == sessionIdentity,
    )
    repository.refreshState(sessionChanged, false)
    val offers = repository.unwrapResponseBody(repository.api.getContactTransferOffers(), sessionChanged) as List<ManualTransferDto>
    // An id that is listed more than once counts as unavailable.
    val offer = offers.singleOrNull { it.id == transferId }
      ?: throw ClipboardSecurityException("manual_e2e_offer_unavailable")
    val counterpart = offer.counterpartUserId
      ?: throw ClipboardSecurityException("manual_e2e_wrong_recipient")
    // The offer the user saw must still match the listed one in digest and counterpart, so
    // accepting cannot approve an offer that was swapped after display.
    ManualTransferCrypto.require(
      "manual_e2e_displayed_offer_changed",
      displayedOfferDigest == offer.e2eDigest && displayedCounterpartId == counterpart,
    )
    val response = repository.api.manualE2eEnvelope(transferId)
    val envelope = repository.unwrapResponseBody(response, sessionChanged) as ManualTransferKeyEnvelope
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
    val trustResult = repository.resolveContactKey(sessionChanged, envelope.admission.context.senderAccount, false)
    val security = trustResult
    // A first-use key needs a completed review ending in Tofu. Tofu or Verified keys need a Ready
    // stored record. Any other status skips these checks.
    when (security.state) {
      ContactSecurityState.FirstUse -> {
        repository.ensureSessionMatches(sessionChanged)
        val review = repository.security.checkTrust(trustResult)
        ManualTransferCrypto.require(
          "manual_e2e_contact_security_review_required",
          review is ContactClipboardSecurityOperation.Success<*> &&
            (review.value as ContactClipboardSecuritySnapshot).state == ContactSecurityState.Tofu,
        )
        repository.ensureSessionMatches(sessionChanged)
      }
      ContactSecurityState.Tofu, ContactSecurityState.Verified -> {
        val keySet = security.remoteKeySet
          ?: throw ClipboardSecurityException("manual_e2e_contact_security_review_required")
        val loaded = repository.trust.loadRecord(security.scope)
        repository.ensureSessionMatches(sessionChanged)
        val record = loaded.record
        ManualTransferCrypto.require(
          "manual_e2e_contact_security_review_required",
          loaded.status == ContactKeyStatus.Ready && record != null,
        )
        // The stored record is rewritten only if its key set differs or it is no longer Current.
        if (!MessageDigest.isEqual(record!!.currentKeySet.hash(), keySet.hash()) ||
          record.status != ContactTrustStatus.Current
        ) {
          val revision = record.revision
          // The update carries the revision just read, and the result is checked again rather than
          // assumed.
          val updated = repository.trust.updateRecord(trustResult.scope, revision) { current ->
            current.advanceForFreshOffer(keySet, revision)
          }
          repository.ensureSessionMatches(sessionChanged)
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
    val manifest = repository.acceptEnvelope(sessionChanged, transferId, envelope, false) as ManualTransferEncryptedManifest
    // This check runs after acceptInboundEnvelope, and a non-empty receiverDevice makes the accept
    // fail.
    ManualTransferCrypto.require(
      "manual_e2e_not_contact_offer",
      envelope.admission.context.receiverDevice.isEmpty(),
    )
    // The lock key includes the transfer id, so decryptions of the same transfer run one at a
    // time.
    val receipt = repository.withFileLock(sessionChanged, "inbox:$transferId") {
      ManualTransferReceiveSave(repository, sessionChanged, envelope.admission.context, transferId, envelope.admission, envelope, manifest, false)()
      ManualTransferClaimLambda(repository, sessionChanged, transferId, envelope)()
    }
    repository.ensureSessionMatches(sessionChanged)
    // The receipt is sent only after decryption succeeded and the session is still unchanged.
    val accepted = repository.api.acceptContactTransfer(transferId, repository.encodeJsonHeader(receipt!!))
    repository.ensureSessionMatches(sessionChanged)
    return accepted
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
  val batch = ManualTransferBatchMarker(files.size, "pending", owner.ownerScope, clientBatchId, null, true)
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

/**
 * Files sent to and received from own devices and contacts: the inbox (CachedFile rows), the
 * outbox (OutboxItem rows), contact file offers, and their sync with the relay. The other name
 * of this class in the sources is OutboxRepository.
 */
class ManualTransferRepository(
  val api: PritaBexApi,
  val e2eRepository: ManualTransferE2eRepository,
  val fileDao: CachedFileDao,
  val deviceDao: CachedDeviceDao,
  val outboxDao: OutboxDao,
  val sessionStore: SessionStore,
  val localStore: ManualTransferRecovery,
  val sessionRegistry: TransferSessionRegistry,
  val notificationHelper: NotificationHelper,
  val context: Context,
) {
  /** Held while outbox rows are resent, so two passes never upload the same row. */
  val completedTransfers = Mutex()
  /** Held while a downloaded inbox file is checked before it is handed out. */
  val mutex = Mutex()

  private val _files = MutableStateFlow<List<CachedFile>>(emptyList())
  val files: StateFlow<List<CachedFile>> = _files
  val inbox: StateFlow<List<CachedFile>> get() = files
  val receivedFiles: StateFlow<List<CachedFile>> get() = files

  private val _offers = MutableStateFlow<List<ManualTransferDto>>(emptyList())
  val offers: StateFlow<List<ManualTransferDto>> = _offers
  val incomingFiles: StateFlow<List<ManualTransferDto>> get() = offers

  private val _outboxItems = MutableStateFlow<List<OutboxItem>>(emptyList())
  val outboxItems: StateFlow<List<OutboxItem>> = _outboxItems
  private val _sendQueue = MutableStateFlow<List<OutboxItem>>(emptyList())
  val sendQueue: StateFlow<List<OutboxItem>> = _sendQueue

  private val _uploadProgress = MutableStateFlow<Map<String, Int>>(emptyMap())
  val uploadProgress: StateFlow<Map<String, Int>> = _uploadProgress
  private val _downloadProgress = MutableStateFlow<Map<String, Int>>(emptyMap())
  val downloadProgress: StateFlow<Map<String, Int>> = _downloadProgress
  private val _isLoadingFiles = MutableStateFlow(false)
  val isLoadingFiles: StateFlow<Boolean> = _isLoadingFiles
  private val _storageUsage = MutableStateFlow(0L)
  val storageUsage: StateFlow<Long> = _storageUsage
  private val _pendingDownloads = MutableStateFlow<Set<String>>(emptySet())
  val pendingDownloads: StateFlow<Set<String>> = _pendingDownloads
  private val _exportedFiles = MutableStateFlow<Set<String>>(emptySet())
  val exportedFiles: StateFlow<Set<String>> = _exportedFiles

  fun isSessionCurrent(): Boolean {
    val session = sessionStore.validSessionOrNull() ?: return false
    return computeSessionKey(session) != null && localStore.currentOwnerKey() == ManualTransferRecovery.computeOwnerKey(session)
  }

  /** True when a network with internet access is up. */
  fun hasUsableNetwork(): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
    val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
  }

  /** Transfers are held for Wi-Fi: mobile data is not allowed and the active network is metered. */
  fun isWaitingForWifi(): Boolean {
    if (!sessionStore.wifiOnlyTransfers) return false
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
    val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return true
    return !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
  }

  // The owner's folder under "incoming", where the FileProvider (file_paths, OwnedIncomingFileProvider) and the notifications look.
  private fun incomingDir(ownerScope: String): File =
    File(context.filesDir, "incoming/$ownerScope")

  /** The stored row is still the file the caller holds: same id, owner, size and hash. */
  fun matchesCachedFile(stored: CachedFile, expected: CachedFile): Boolean =
    stored.id == expected.id && stored.ownerScope == expected.ownerScope &&
      stored.size == expected.size && stored.contentHash == expected.contentHash

  fun isInsideIncoming(file: File, ownerScope: String): Boolean = runCatching {
    file.canonicalPath.startsWith(incomingDir(ownerScope).canonicalPath + File.separator)
  }.getOrDefault(false)

  /** Reloads every flow from the local tables of the signed-in owner. */
  suspend fun reloadLocal() {
    val session = sessionStore.validSessionOrNull()
    val scope = session?.let { computeSessionKey(it) }
    if (scope == null) {
      _files.value = emptyList()
      _outboxItems.value = emptyList()
      _sendQueue.value = emptyList()
      _pendingDownloads.value = emptySet()
      _storageUsage.value = 0L
      return
    }
    val inboxRows = fileDao.getInboxFiles(scope)
    _files.value = inboxRows
    _pendingDownloads.value = fileDao.getPendingDownloadIds(scope).toSet()
    _storageUsage.value = fileDao.getDownloadedFiles(scope).sumOf { row -> row.localPath?.let { File(it).length() } ?: 0L }
    val outbox = outboxDao.getAll()
    _outboxItems.value = outbox
    _sendQueue.value = outbox.filter { it.status == "queued" || it.status == "uploading" }
  }

  /** The main screen's periodic refresh; a failed pass is left for the next tick. */
  suspend fun refreshFiles(): Result<Unit> = runCatching { refresh() }.onFailure { if (it is CancellationException) throw it }

  /** Syncs the inbox, the outbox and the contact offers of the signed-in session. */
  suspend fun refresh() {
    val session = sessionStore.validSessionOrNull() ?: run { reloadLocal(); return }
    _isLoadingFiles.value = true
    try {
      syncIncomingTransfers(session, autoDownload = false)
      refreshOutbox(session)
      refreshOffers(session)
    } finally {
      _isLoadingFiles.value = false
      reloadLocal()
    }
  }

  private fun failureOf(response: Response<*>): RepositoryException {
    val body = response.errorBody()?.use { it.string() }
    return ApiErrorParser.parseRelayError(response.code(), body)
  }

  /**
   * Merges the server's incoming transfers for this device into the inbox; rows the server no
   * longer lists are pruned unless something was downloaded for them. With autoDownload and the
   * setting on, pending files are downloaded afterwards.
   */
  suspend fun syncIncomingTransfers(session: AuthSessionSnapshot, autoDownload: Boolean = true) {
    val scope = computeSessionKey(session) ?: return
    val response = api.getIncomingTransfers(session)
    sessionStore.requireAuth(session)
    if (!response.isSuccessful) throw failureOf(response)
    val transfers = response.body().orEmpty()
    val existing = fileDao.getInboxFiles(scope).associateBy { it.id }
    val rows = transfers.map { transfer ->
      ManualTransferHelpers2.buildCachedFile(transfer, existing[transfer.id]).copy(ownerScope = scope)
    }
    fileDao.upsertAll(rows)
    val liveIds = ManualTransferHelpers2.collectTransferIds(transfers)
    for (id in ManualTransferHelpers2.collectStaleFileIds(existing.values.toList(), liveIds, ManualTransferHelpers2::isDownloadedLocally)) {
      fileDao.delete(scope, id)
    }
    reloadLocal()
    if (autoDownload && sessionStore.isAutoDownloadIncomingFiles) {
      autoDownloadPending(session)
    }
  }

  /** Applies the server's sent transfers to the outbox rows. */
  suspend fun refreshOutbox(session: AuthSessionSnapshot) {
    val response = api.getSentManualTransfers()
    sessionStore.requireAuth(session)
    if (!response.isSuccessful) throw failureOf(response)
    // Outbox rows are keyed by the owner key, as the sends and the recovery write them.
    val ownerScope = localStore.currentOwnerKey() ?: return
    val identity = sessionStore.currentIdentity() ?: return
    for (transfer in response.body().orEmpty()) {
      if (!processInBackground(transfer, ownerScope, identity)) return
    }
    outboxDao.markExpiredByExpiry(Instant.now().toString())
  }

  internal suspend fun refreshOffers(session: AuthSessionSnapshot) {
    val response = api.getContactTransferOffers()
    sessionStore.requireAuth(session)
    if (!response.isSuccessful) throw failureOf(response)
    _offers.value = response.body().orEmpty()
  }

  /** Downloads every inbox file still pending; failures are collected, not thrown. */
  suspend fun autoDownloadPending(session: AuthSessionSnapshot): AutoDownloadResult {
    val scope = computeSessionKey(session) ?: return AutoDownloadResult(emptyList())
    val failedIds = ArrayList<Any?>()
    val failedFiles = ArrayList<Any?>()
    for (id in fileDao.getPendingDownloadIds(scope)) {
      val row = fileDao.getById(id, scope) ?: continue
      try {
        downloadTransfer(session, row, null)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        failedIds.add(id)
        failedFiles.add(row)
      }
    }
    reloadLocal()
    return AutoDownloadResult(failedIds, failedFiles)
  }

  /**
   * After a failed download: true when the row still waits for its file, after one more try
   * with progress reported to onProgress.
   */
  suspend fun cachedFileStillNeedsDownload(session: AuthSessionSnapshot, file: Any?, onProgress: (Int) -> Unit): Boolean {
    val cachedFile = file as? CachedFile ?: return false
    val scope = computeSessionKey(session) ?: return false
    val row = fileDao.getById(cachedFile.id, scope) ?: return false
    if (row.isDeleted || row.locallyDismissed || ManualTransferHelpers2.isDownloadedLocally(row)) return false
    return try {
      downloadTransfer(session, row, onProgress)
      false
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      true
    }
  }

  /**
   * Streams one incoming transfer into the owner's inbox folder, decrypting its E2E payload,
   * marks the row downloaded and acknowledges the receipt.
   */
  suspend fun downloadTransfer(session: AuthSessionSnapshot, row: CachedFile, onProgress: ((Int) -> Unit)?): File = withContext(Dispatchers.IO) {
    val scope = e2eRepository.resolveScope()
    val envelope = e2eRepository.unwrapResponseBody(api.manualE2eEnvelope(row.id), scope) as ManualTransferKeyEnvelope
    e2eRepository.acceptEnvelope(scope, row.id, envelope, false)
    val key = e2eRepository.openEnvelopeKey(scope, envelope, e2eRepository.loadLocalKeySet(scope))
    val dir = incomingDir(row.ownerScope).apply { mkdirs() }
    val target = File(dir, row.id)
    val partial = File(dir, row.id + ".part")
    try {
      // The inbox record is saved before any payload byte is read, so the commit below finds it.
      ManualTransferReceiveSave(
        e2eRepository, scope, envelope.admission.context, row.id, envelope.admission, envelope,
        ManualTransferCrypto.openManifest(envelope, key), false,
      )()
      val response = api.downloadIncomingTransfer(row.id, session)
      sessionStore.requireAuth(session)
      if (!response.isSuccessful) throw failureOf(response)
      val body = response.body() ?: throw IllegalStateException("manual_transfer_download_empty")
      val total = envelope.admission.wireLength
      var read = 0L
      body.use {
        CountingInputStream(it.byteStream()) { count ->
          read += count
          val percent = if (total > 0) (read * 100 / total).toInt().coerceIn(0, 100) else 0
          _downloadProgress.value = _downloadProgress.value + (row.id to percent)
          onProgress?.invoke(percent)
        }.use { wire ->
          FileOutputStream(partial).use { out ->
            ManualTransferCrypto.decryptStream(wire, out, envelope, key) { e2eRepository.ensureSessionMatches(scope) }
          }
        }
      }
    } catch (e: Exception) {
      partial.delete()
      throw e
    } finally {
      key.fill(0)
      _downloadProgress.value = _downloadProgress.value - row.id
    }
    sessionStore.requireAuth(session)
    if (!partial.renameTo(target)) {
      partial.delete()
      throw IllegalStateException("manual_transfer_download_move_failed")
    }
    // The commit checks the plaintext against the manifest and issues the stored receipt.
    val state = e2eRepository.syncLifetimeState(scope, false)
    val receipt = InboxTransferAction(e2eRepository, scope, row.id, state, target, 1).invoke() as String
    fileDao.markDownloaded(row.ownerScope, row.id, target.absolutePath)
    api.ackIncomingTransfer(row.id, receipt, session).errorBody()?.close()
    target
  }

  /** Downloads one inbox file on request of the files screen, or reuses its local copy. */
  suspend fun downloadFile(snapshot: AuthSessionSnapshot, ctx: Context?, foregroundFileName: String, fileId: String, targetContext: Context): File {
    val scope = computeSessionKey(snapshot) ?: throw IllegalStateException("manual_transfer_session_missing")
    val row = fileDao.getById(fileId, scope) ?: throw IllegalStateException("manual_transfer_not_found")
    if (ManualTransferHelpers2.isDownloadedLocally(row)) return File(row.localPath!!)
    val lease = ctx?.let { LeaseHelper.acquireLease(it, sessionStore, snapshot, foregroundFileName) }
    try {
      val file = downloadTransfer(snapshot, row, null)
      fileDao.markSeen(scope, fileId)
      reloadLocal()
      return file
    } finally {
      if (ctx != null && lease != null) LeaseHelper.stopTransfer(ctx, lease)
    }
  }

  /** The local copy of one inbox file, downloading it first when needed. */
  suspend fun processInBackground(transferId: String, session: AuthSessionSnapshot): File? {
    val scope = computeSessionKey(session) ?: return null
    val row = fileDao.getById(transferId, scope) ?: return null
    if (ManualTransferHelpers2.isDownloadedLocally(row)) return File(row.localPath!!)
    return downloadTransfer(session, row, null).also { reloadLocal() }
  }

  /** Applies one sent transfer of the outbox refresh; false once the session changed. */
  suspend fun processInBackground(dto: ManualTransferDto, sourceKey: String, session: ClipboardSessionIdentity): Boolean {
    if (!sessionStore.isCurrentIdentity(session)) return false
    return TransferSuspendLambda(this, session, dto, sourceKey).invoke() as Boolean
  }

  /** The sent transfer with the receiver device its signed admission names. */
  fun resolveManualTransfer(dto: ManualTransferDto): ManualTransferDto {
    val context = dto.e2e?.admission?.context ?: return dto
    return dto.copy(receiverDeviceId = context.receiverDevice)
  }

  /** Retries one failed download from a notification action. */
  suspend fun fetchOnIo(transferId: String, interactive: Boolean): Result<File> = withContext(Dispatchers.IO) {
    runCatching {
      val session = sessionStore.validSessionOrNull() ?: throw IllegalStateException("manual_transfer_session_missing")
      processInBackground(transferId, session) ?: throw IllegalStateException("manual_transfer_not_found")
    }.onFailure { if (it is CancellationException) throw it }
  }

  suspend fun syncTransferDownloads(session: AuthSessionSnapshot) = syncIncomingTransfers(session, autoDownload = true)

  /** The periodic sync: a blocked owner's release, uploads still queued, then the outbox and the inbox. */
  suspend fun syncPendingTransfers(session: AuthSessionSnapshot) {
    // A blocked owner is released once the relay accepts this session again.
    sessionStore.currentIdentity()?.let { ManualTransferSyncLambda(this).invoke(it) }
    syncManualFileUploads(session)
    runCatching { refreshOutbox(session) }.onFailure { if (it is CancellationException) throw it }
    syncIncomingTransfers(session)
  }

  /** Uploads every single-file outbox row still queued (batches belong to BatchRepository). */
  suspend fun syncManualFileUploads(session: AuthSessionSnapshot) {
    sessionStore.requireAuth(session)
    completedTransfers.withLock {
      for (item in outboxDao.getPending()) {
        if (item.bundleId?.startsWith("batch:") == true) continue
        resendOutboxItem(item.fileRecordId, lockHeld = true)
      }
    }
    reloadLocal()
  }

  suspend fun flushOutbox(owner: ClipboardSessionIdentity): Result<Unit> = runCatching {
    sessionStore.requireIdentity(owner)
    val session = sessionStore.validSessionOrNull() ?: throw IllegalStateException("manual_transfer_session_missing")
    syncManualFileUploads(session)
  }.onFailure { if (it is CancellationException) throw it }

  /** Copies the stream into the outbox folder and adds a queued row for the device or contact. */
  private suspend fun stage(stream: InputStream, fileName: String, deviceId: String?, deviceName: String?, recipientUserId: String?, sourceUri: String?, bundleId: String?): OutboxItem = withContext(Dispatchers.IO) {
    if (!localStore.recoverAfterAccountChange()) throw RepositoryException("session_changed", false, "Sign in again before sending files.", null)
    val ownerKey = localStore.currentOwnerKey() ?: throw IllegalStateException("manual_transfer_session_missing")
    // The plan's transfer allowance is checked before anything is staged; unknown lets the relay decide.
    val identity = sessionStore.currentIdentity()
    if (identity != null && ManualTransferHelpers2.hasTransferAllowance(api, identity) == false) {
      throw RepositoryException("transfer_daily_limit_reached", false, "Today's transfer limit is reached. Upgrade to Pro or send again tomorrow.", null)
    }
    val id = "queued_${UUID.randomUUID()}"
    val dir = File(context.filesDir, "manual-outbox").apply { mkdirs() }
    val file = File(dir, id)
    FileOutputStream(file).use { out -> stream.copyTo(out) }
    val item = OutboxItem(
      fileRecordId = id,
      relativePath = null,
      originalFileName = ManualTransferHelpers.sanitizeFileName(fileName),
      sizeBytes = file.length(),
      uploadedAtUtc = Instant.now().toString(),
      status = "queued",
      bundleId = bundleId ?: "single:$ownerKey",
      targetDeviceId = deviceId,
      targetRecipientUserId = recipientUserId,
      localPath = file.absolutePath,
      targetDeviceName = deviceName,
      sourceUri = sourceUri,
    )
    localStore.runIfOwner(ownerKey) { outboxDao.upsert(item) } ?: run {
      file.delete()
      throw IllegalStateException("manual_transfer_owner_changed")
    }
    item
  }

  /**
   * Encrypts and uploads one queued row. The row goes to uploading, then takes the server's
   * transfer id, or fails with the relay's error.
   */
  suspend fun resendOutboxItem(fileRecordId: String, lockHeld: Boolean = false): Result<String> {
    if (!lockHeld) return completedTransfers.withLock { resendOutboxItem(fileRecordId, true) }
    val item = outboxDao.getById(fileRecordId) ?: return Result.failure(IllegalStateException("manual_transfer_not_found"))
    return runCatching {
      val source = File(item.localPath ?: throw IllegalStateException("manual_transfer_source_missing"))
      outboxDao.updateTransferState(item.fileRecordId, "uploading", 0, null)
      _uploadProgress.value = _uploadProgress.value + (item.fileRecordId to 0)
      val dto = withContext(Dispatchers.IO) { uploadPrepared(item, source) }
      outboxDao.delete(item.fileRecordId)
      outboxDao.upsert(toOutboxItem(dto, item.copy(localPath = null), null).copy(localPath = null))
      source.delete()
      dto.id
    }.onFailure { error ->
      if (error is CancellationException) throw error
      outboxDao.updateTransferState(item.fileRecordId, "failed", 0, error.message ?: describeFailure(error))
    }.also {
      _uploadProgress.value = _uploadProgress.value - item.fileRecordId
      reloadLocal()
    }
  }

  private suspend fun uploadPrepared(item: OutboxItem, source: File): ManualTransferDto {
    val scope = e2eRepository.resolveScope()
    // The sender's account key and lifetime state are registered before the relay is asked.
    e2eRepository.syncLifetimeState(scope, false)
    val receiverDeviceId = item.targetDeviceId.orEmpty()
    val recipientUserId = item.targetRecipientUserId.orEmpty()
    val preflight = e2eRepository.decodeControlJson(
      api.manualE2ePreflight(receiverDeviceId, recipientUserId), scope, ManualTransferE2ePreflight::class.java, "preflight", false, false,
    )
    val device = preflight.device
    val recipientPublicKey = if (device != null) {
      Base64.getDecoder().decode(device.publicKey)
    } else {
      e2eRepository.resolveRecipientKeySet(scope, recipientUserId).receivePublicKey
    }
    val prepared = ManualTransferPreparation(
      scope, e2eRepository, item.fileRecordId, e2eRepository.loadLocalKeySet(scope), receiverDeviceId.ifEmpty { recipientUserId },
      preflight, recipientPublicKey, device?.keyRevision ?: 0L, TRANSFER_TTL_SECONDS, source, "",
      (item.originalFileName ?: "file").trim(), -1, "",
    ).run()
    val filePart = MultipartBody.Part.createFormData(
      "file", item.originalFileName ?: item.fileRecordId, prepared.wire.asRequestBody("application/octet-stream".toMediaType()),
    )
    val text = "text/plain".toMediaType()
    val response = if (receiverDeviceId.isNotEmpty()) {
      api.sendManualTransfer(filePart, receiverDeviceId.toRequestBody(text), item.fileRecordId.toRequestBody(text), prepared.admissionHeader, prepared.envelopeBody)
    } else {
      api.sendContactManualTransfer(filePart, recipientUserId.toRequestBody(text), item.fileRecordId.toRequestBody(text), prepared.admissionHeader, prepared.envelopeBody)
    }
    if (!response.isSuccessful) throw failureOf(response)
    return response.body() ?: throw IllegalStateException("manual_transfer_upload_invalid")
  }

  /** Sends one file to an own device: stages, queues and uploads it. */
  suspend fun sendFile(
    stream: InputStream,
    fileName: String,
    deviceId: String,
    deviceName: String? = null,
    isOffline: Boolean = false,
    onTransferStarted: () -> Unit = {},
  ): Result<String> = runCatching {
    val item = stage(stream, fileName, deviceId, deviceName, null, null, null)
    onTransferStarted()
    resendOutboxItem(item.fileRecordId).getOrThrow()
  }.onFailure { if (it is CancellationException) throw it }

  /** The files screen's single-file send, with progress in bytes. */
  suspend fun upload(
    stream: InputStream,
    name: String,
    deviceId: String?,
    sourceUri: String?,
    deviceName: String?,
    isOffline: Boolean,
    recipientUserId: String?,
    owner: ClipboardSessionIdentity,
    onProgress: (Long, Long) -> Unit,
  ): Result<Any?> = runCatching {
    sessionStore.requireIdentity(owner)
    val item = stage(stream, name, deviceId, deviceName, recipientUserId, sourceUri, null)
    onProgress(0L, item.sizeBytes)
    val id = resendOutboxItem(item.fileRecordId).getOrThrow()
    onProgress(item.sizeBytes, item.sizeBytes)
    id
  }.onFailure { if (it is CancellationException) throw it }

  /** Files picked for one device: all are staged first, then uploaded; returns the transfer ids. */
  suspend fun sendManualTransferBatch(
    inputs: List<ManualTransferBatchInput>,
    deviceId: String,
    deviceName: String?,
    owner: ClipboardSessionIdentity,
  ): Result<String> = runCatching {
    sessionStore.requireIdentity(owner)
    val staged = inputs.map { input ->
      input.openStream().use { stream -> stage(stream, input.fileName, deviceId, deviceName, null, input.sourceUri, null) }
    }
    staged.map { item -> resendOutboxItem(item.fileRecordId).getOrThrow() }.joinToString(",")
  }.onFailure { if (it is CancellationException) throw it }

  /** The worker's send of shared URIs to one device. */
  suspend fun enqueueManualFiles(session: AuthSessionSnapshot, deviceId: String?, deviceName: String?, fileUris: List<Uri>) {
    sessionStore.requireAuth(session)
    val resolver = context.contentResolver
    for (uri in fileUris) {
      val name = uri.lastPathSegment ?: "file"
      val stream = resolver.openInputStream(uri) ?: continue
      val item = stream.use { stage(it, name, deviceId, deviceName, null, uri.toString(), null) }
      resendOutboxItem(item.fileRecordId)
    }
  }

  /** Withdraws a sent or queued transfer; generation true also hides the row. */
  suspend fun cancelTransfer(fileId: String, generation: Boolean) {
    val item = outboxDao.getById(fileId)
    if (item == null || item.status == "queued" || item.status == "failed") {
      item?.localPath?.let { File(it).delete() }
      outboxDao.delete(fileId)
    } else {
      val response = api.withdrawContactTransfer(fileId)
      if (!response.isSuccessful && response.code() != 404) throw failureOf(response)
      outboxDao.updateTransferState(fileId, "canceled", item.progressPercent, null)
      if (generation) outboxDao.upsert(item.copy(status = "canceled", locallyDismissed = true))
    }
    reloadLocal()
  }

  /** Accepts a contact's file offer after its security review, then downloads it. */
  suspend fun resumeTransfer(review: FileContactSecurityReview): Result<Unit> = runCatching {
    sessionStore.requireIdentity(review.owner)
    // The reviewed key is accepted first (trusted on first use, or the changed key taken over).
    e2eRepository.security.submitReview(review.owner, review, false)?.let { throw IllegalStateException(it.code) }
    for (offer in _offers.value.filter { it.counterpartUserId == review.recipientUserId }) {
      // The offer as this device listed and showed it: its digest and counterpart must still match.
      val response = ManualTransferCoroutine(e2eRepository, review.owner, offer.e2eDigest.orEmpty(), offer.counterpartUserId.orEmpty(), offer.id).acceptManualE2eTransfer()
      if (!response.isSuccessful) throw failureOf(response)
    }
    refresh()
  }.onFailure { if (it is CancellationException) throw it }

  /** Accepts one contact's file offer as this device listed and showed it, then reloads the lists. */
  suspend fun acceptContactOffer(offer: ManualTransferDto, owner: ClipboardSessionIdentity): Result<Unit> = runCatching {
    sessionStore.requireIdentity(owner)
    val response = ManualTransferCoroutine(e2eRepository, owner, offer.e2eDigest.orEmpty(), offer.counterpartUserId.orEmpty(), offer.id).acceptManualE2eTransfer()
    if (!response.isSuccessful) throw failureOf(response)
    refresh()
  }.onFailure { if (it is CancellationException) throw it }

  /** Declines a contact's pending file offer; the relay drops its payload. */
  suspend fun declineManualOffer(transferId: String): Result<Any?> = runCatching {
    val identity = sessionStore.currentIdentity() ?: throw IllegalStateException("manual_transfer_session_missing")
    val response = api.declineContactTransfer(transferId)
    sessionStore.requireIdentity(identity)
    if (!response.isSuccessful) throw failureOf(response)
    _offers.value = _offers.value.filterNot { it.id == transferId }
    response.body()
  }.onFailure { if (it is CancellationException) throw it }

  /** Confirms the reviewed contact key, then sends the queued rows for that contact. */
  suspend fun sendTransfer(review: FileContactSecurityReview): Result<Unit> = runCatching {
    sessionStore.requireIdentity(review.owner)
    // The reviewed key is marked verified first; the check below needs a current trust record.
    e2eRepository.security.submitReview(review.owner, review, true)?.let { throw IllegalStateException(it.code) }
    e2eRepository.checkContactSecurityReview(e2eRepository.resolveScope(), review.participantId)
    completedTransfers.withLock {
      for (item in outboxDao.getPending().filter { it.targetRecipientUserId == review.recipientUserId }) {
        resendOutboxItem(item.fileRecordId, lockHeld = true)
      }
    }
  }.onFailure { if (it is CancellationException) throw it }

  /** Resets the account's contact key set on the relay (me/keyset/reset) and publishes this device's set anew. */
  suspend fun resetContactKeys(): Result<Unit> = runCatching {
    val result = e2eRepository.security.repairSessionTrust(true)
    if (result is SyncFailure) throw RepositoryException(result.code, result.retryable, "The contact keys could not be reset.", null)
  }.onFailure { if (it is CancellationException) throw it }

  /** Whether the relay announces contact file sharing in its E2E state. */
  suspend fun isSharePresenceSupported(): Boolean = runCatching {
    api.manualE2eState().let { response -> response.isSuccessful && response.body() != null }
  }.getOrDefault(false)

  /** Own files another device of this account shared: the inbox rows received for identity. */
  suspend fun importOwnFiles(identity: ClipboardSessionIdentity): Result<List<String>> = runCatching {
    sessionStore.requireIdentity(identity)
    val session = sessionStore.validSessionOrNull() ?: throw IllegalStateException("manual_transfer_session_missing")
    syncIncomingTransfers(session, autoDownload = false)
    val ids = _files.value.filter { it.receiverDeviceId == identity.deviceId }.map { it.id }
    localStore.autoImportedIdentity.value = identity
    ids
  }.onFailure { if (it is CancellationException) throw it }

  /**
   * The security review of a contact before files go to it: null when its key set is trusted
   * (Tofu or Verified), else the review to show.
   */
  suspend fun contactSecurityReview(owner: ClipboardSessionIdentity, contactUserId: String): Result<FileContactSecurityReview?> = runCatching {
    sessionStore.requireIdentity(owner)
    when (val result = e2eRepository.security.buildSnapshot(contactUserId, owner)) {
      is ContactClipboardSecurityOperation.Success -> {
        val review = result.value as FileContactSecurityReview
        review.takeUnless { it.state == ContactSecurityState.Tofu || it.state == ContactSecurityState.Verified }
      }
      is SyncFailure -> throw RepositoryException(result.code, result.retryable, "The contact's security check could not be completed.", null)
    }
  }.onFailure { if (it is CancellationException) throw it }

  /** Resends one failed outbox row from its retained copy. */
  suspend fun retryTransfer(transferId: String, allowRetry: Boolean): Result<String> =
    RetryTransferLambda(this, transferId, allowRetry)().also { reloadLocal() }

  /** Hides one outbox row and drops its retained copy. */
  suspend fun dismissOutboxItem(fileRecordId: String) {
    val item = outboxDao.getById(fileRecordId) ?: return
    item.localPath?.let { File(it).delete() }
    outboxDao.upsert(item.copy(localPath = null, locallyDismissed = true))
    reloadLocal()
  }

  /** Clears finished outbox rows and their retained files; returns the rows cleared. */
  suspend fun clearOutboxHistory(expected: AuthSessionSnapshot): Int =
    (OutboxActionLambda(0, this, expected, null).invoke() as Int).also { reloadLocal() }

  /** Empties the app's cache folder for the settings screen; returns the bytes freed. */
  suspend fun clearCache(expected: AuthSessionSnapshot): Long = withContext(Dispatchers.IO) {
    sessionStore.requireAuth(expected)
    var freed = 0L
    context.cacheDir.listFiles()?.forEach { child ->
      child.walkBottomUp().forEach { file ->
        val size = if (file.isFile) file.length() else 0L
        if (file.delete()) freed += size
      }
    }
    freed
  }

  /** Hides every inbox row of the signed-in owner. */
  suspend fun clearInboxHistory(expected: AuthSessionSnapshot) {
    sessionStore.requireAuth(expected)
    val scope = computeSessionKey(expected) ?: return
    fileDao.dismissAll(scope)
    reloadLocal()
  }

  companion object {
    const val UNKNOWN_BATCH = "unknown"
    const val TRANSFER_TTL_SECONDS = 7L * 24 * 60 * 60
    val LOCK = Any()
    val AUTH_ERROR_CODES = setOf(401, 403)

    fun isTransientStatus(code: Int): Boolean = code == 408 || code == 429 || code >= 500

    fun isTransientFailure(error: Throwable): Boolean =
      (error is RepositoryException && error.retryable) || (error is IOException && error !is RepositoryException)

    fun describeFailure(error: Throwable): String =
      (error as? RepositoryException)?.reasonCode ?: error.message ?: error.javaClass.simpleName

    fun toOutboxItem(transfer: ManualTransferDto, local: OutboxItem?, ownerScope: String?): OutboxItem =
      ManualTransferHelpers2.buildOutboxItem(transfer, local, ownerScope)

    fun sha256Of(file: File): String {
      val digest = MessageDigest.getInstance("SHA-256")
      file.inputStream().use { input ->
        val buffer = ByteArray(65536)
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          digest.update(buffer, 0, read)
        }
      }
      return digest.digest().joinToString("") { "%02x".format(it) }
    }
  }
}

/** Reports each read's byte count to onRead. */
private class CountingInputStream(input: InputStream, private val onRead: (Int) -> Unit) : FilterInputStream(input) {
  override fun read(): Int = super.read().also { if (it >= 0) onRead(1) }

  override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
    super.read(buffer, offset, length).also { if (it > 0) onRead(it) }
}

// The batch send above names its parts as the outbox path knows them: the owner is the transfer
// session (identity and owner key), the repository the batch repository, a picked file a batch input.
internal typealias AccountOwner = ManualTransferSession
internal typealias ManualOutboxRepository = BatchRepository
internal typealias PickedFile = ManualTransferBatchInput

internal val BatchRepository.sessions: SessionStore get() = tokenStore
internal val BatchRepository.ownerGuard: ManualTransferRecovery get() = localStore

/** The session must still carry identity before anything is staged for it. */
internal fun SessionStore.activate(identity: ClipboardSessionIdentity) = requireIdentity(identity)

/** The session open reads, taken under the store's lock. */
internal fun SessionStore.sessionFor(open: () -> AuthSessionSnapshot): AuthSessionSnapshot = runLocked(open)

/** The signed-in session of owner; when expected is given it must still be that identity. */
internal fun BatchRepository.openSession(owner: AccountOwner, expected: ClipboardSessionIdentity?): AuthSessionSnapshot {
  tokenStore.requireIdentity(expected ?: owner.identity)
  return tokenStore.validSessionOrNull() ?: throw IllegalStateException("The signed-in account changed before preparing the selected files")
}

internal suspend fun BatchRepository.receiverSupportsBatches(deviceId: String, session: AuthSessionSnapshot): Boolean =
  isTargetCapable(deviceId, session)

/** Throws once owner's identity or owner key is no longer the signed-in one. */
internal fun ManualTransferRecovery.ensureCurrent(owner: AccountOwner) {
  if (!tokenStore.isCurrentIdentity(owner.identity) || currentOwnerKey() != owner.ownerScope) {
    throw IllegalStateException("The signed-in account changed while preparing the transfer")
  }
}

/** Runs block only while owner is still the signed-in one; null otherwise. */
internal suspend fun <T> ManualTransferRecovery.runIfCurrent(owner: AccountOwner, block: suspend () -> T): T? =
  if (tokenStore.isCurrentIdentity(owner.identity)) runIfOwner(owner.ownerScope, block) else null

/** Stores the staged rows of one batch in one transaction. */
internal suspend fun BatchRepository.enqueue(items: List<OutboxItem>): Boolean {
  outboxDao.upsertAll(items)
  return true
}

/** Undoes a batch that could not be staged: its copied files and any rows already stored. */
internal suspend fun BatchRepository.discardBatch(owner: AccountOwner, copiedFiles: List<File>, batch: ManualTransferBatchMarker) {
  copiedFiles.forEach { it.delete() }
  localStore.runIfOwner(owner.ownerScope) { outboxDao.deleteBundle(batch.buildKey()) }
}

internal fun ManualTransferBatchMarker.batchId(): String = buildKey()

internal val ManualTransferBatchInput.name: String get() = fileName
internal val ManualTransferBatchInput.mimeType: String? get() = URLConnection.guessContentTypeFromName(fileName)

/** Copies input to target and closes both. */
private fun copyStreamToFile(target: File, input: InputStream) {
  input.use { source -> FileOutputStream(target).use { source.copyTo(it) } }
}

/** An outbox row staged for a batch, queued for targetDeviceId (shown as targetLabel). */
@Suppress("UNUSED_PARAMETER")
internal fun OutboxItem(
  id: String,
  fileName: String?,
  displayName: String?,
  sizeBytes: Long,
  createdAt: String,
  priority: Int,
  status: String,
  batchId: String,
  targetDeviceId: String,
  localPath: String,
  targetLabel: String,
  mimeType: String?,
): OutboxItem = OutboxItem(
  fileRecordId = id,
  relativePath = null,
  originalFileName = fileName ?: displayName,
  sizeBytes = sizeBytes,
  uploadedAtUtc = createdAt,
  status = status,
  bundleId = batchId,
  targetDeviceId = targetDeviceId,
  localPath = localPath,
  targetDeviceName = targetLabel,
)

/** Starts the outbox work that uploads staged batches. */
private object OutboxWorkScheduler {
  fun schedule(context: Context) = TransferActionInvoker.enqueueImmediateSync(context)
}
