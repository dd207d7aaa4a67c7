package app.ui.files

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import app.clipboard3.AuthSessionSnapshot
import kotlin.jvm.internal.Ref
import android.provider.OpenableColumns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.clipboard.ContactClipboardStore
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.ErrorReporter
import app.clipboard3.SessionStore
import app.clipboard3.computeSessionKey
import com.foldpair.app.R
import contacts.Contact
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.model.ShareLinkSummary
import com.pritabex.app.data.repository.ApiErrorParser
import com.pritabex.app.data.repository.BatchRepository
import com.pritabex.app.data.repository.ContactsRepository
import com.pritabex.app.data.repository.DeviceRepository
import com.pritabex.app.data.repository.E2eDevices
import com.pritabex.app.data.repository.FileApprovalRepository
import com.pritabex.app.data.repository.FileContactSecurityReview
import com.pritabex.app.data.repository.OwnDeviceFileApproval
import com.pritabex.app.data.repository.TransferStage
import com.pritabex.app.data.repository.ManualTransferRepository
import com.pritabex.app.data.repository.FileOwnerOperationResult as OwnFileImportResult
import com.pritabex.app.data.repository.RetryBackoffState
import com.pritabex.app.data.repository.SecureShareImportStore
import com.pritabex.app.data.repository.SecureShareImportMetadata
import com.pritabex.app.data.repository.ContactIdentityRepairReview
import com.pritabex.app.data.repository.ShareLinkRepository
import com.pritabex.app.data.repository.ContactFileOffer
import com.pritabex.app.data.repository.SyncFailure
import com.pritabex.app.data.repository.CreatedShareLink
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject

@HiltViewModel
class FilesViewModel @Inject internal constructor(
    internal val fileRepository: ManualTransferRepository,
    private val batchRepository: BatchRepository,
    private val deviceRepository: DeviceRepository,
    internal val contactsRepository: ContactsRepository,
    @JvmField
    internal val tokenStore: SessionStore,
    internal val ownFileApproval: FileApprovalRepository,
    internal val secureShareImportStore: SecureShareImportStore,
    internal val shareLinkRepository: ShareLinkRepository,
    @JvmField
    @ApplicationContext internal val appContext: Context,
) : ViewModel() {
    @Volatile
    private var lastRefreshIdentity: ClipboardSessionIdentity? = null

    @Volatile
    private var currentDisplayJob: Job? = null

    @Volatile
    @JvmField
    internal var refreshJob: Job? = null

    val files = fileRepository.files
    val incomingFiles = fileRepository.incomingFiles
    val outboxItems = fileRepository.outboxItems
    val uploadProgress = fileRepository.uploadProgress
    val downloadProgress = fileRepository.downloadProgress
    val isLoadingFiles = fileRepository.isLoadingFiles
    val storageUsage = fileRepository.storageUsage
    val pendingDownloads = fileRepository.pendingDownloads
    val exportedFiles = fileRepository.exportedFiles
    val autoImportedIdentity = fileRepository.localStore.autoImportedIdentity
    val devices = deviceRepository.devices
    val session = tokenStore.identityFlow

    /** Contacts of the last contacts snapshot; a failed or empty refresh empties the list. */
    internal val contacts = MutableStateFlow<List<Contact>>(emptyList())

    private val _selectedContactIds = MutableStateFlow<List<String>>(emptyList())
    /**
     * Results follow the order of the contacts list, and ids with no matching contact are dropped.
     */
    val selectedContacts = _selectedContactIds
        .combine(contacts) { ids, contacts -> contacts.filter { it.contactUserId in ids } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val sendQueue = fileRepository.sendQueue
    val receivedFiles = fileRepository.receivedFiles

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing = _isRefreshing
    private val _selectedFileId = MutableStateFlow<String?>(null)
    val selectedFileId: StateFlow<String?> = _selectedFileId
    /** An upload of picked files is running; cleared when the transfer job ends. */
    internal val syncing = MutableStateFlow(false)
    val isSending: StateFlow<Boolean> = syncing
    /** A contact-file step (link load, accept or decline of an offer) is running. */
    internal val busy = MutableStateFlow(false)
    /** A decline of a contact's file offer is running. */
    internal val declineInProgress = MutableStateFlow(false)
    /** A share link is being created. */
    internal val linkInProgress = MutableStateFlow(false)
    /** The own-device file approval waiting for the user's confirmation. */
    internal val pendingApproval = MutableStateFlow<OwnDeviceFileApproval?>(null)
    /** The identity whose own-device file keys wait for review (keys differ or could not be replaced). */
    internal var keyReviewOwner: ClipboardSessionIdentity? = null
    /** True while own-device file keys need the user's review. */
    internal val keyReviewNeeded = MutableStateFlow(false)
    /** The key-setup message shown under the contact-files setup button. */
    internal val securitySetupMessage = MutableStateFlow<String?>(null)
    /** The contact security review shown before files are sent to that contact. */
    internal val securityCheck = MutableStateFlow<FileContactSecurityReview?>(null)
    private val _activeExport = MutableStateFlow<String?>(null)
    val activeExport = _activeExport
    private val _activeDownload = MutableStateFlow<String?>(null)
    val activeDownload = _activeDownload
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message
    private val _isImporting = MutableStateFlow(false)
    val isImporting = _isImporting
    private val _sendError = MutableStateFlow<String?>(null)
    val sendError = _sendError
    private val _isRevoking = MutableStateFlow(false)
    val isRevoking = _isRevoking
    private val _e2eSetupCode = MutableStateFlow<String?>(null)
    val e2eSetupCode = _e2eSetupCode

    internal val activeJobs = ConcurrentHashMap<String, Job>()

    private val _secureMaintenance = MutableStateFlow(false)
    val secureMaintenance = _secureMaintenance
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage = _errorMessage
    private val _deviceClearing = MutableStateFlow(false)
    val deviceClearing = _deviceClearing
    private val _e2eSubmitting = MutableStateFlow(false)
    val e2eSubmitting = _e2eSubmitting

    private val seenUploads: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    private val _importedFiles = MutableStateFlow<List<String>>(emptyList())
    val importedFiles = _importedFiles
    internal val _shareLinks = MutableStateFlow<List<ShareLinkSummary>>(emptyList())

    val contactClipboard = ContactClipboardStore { System.currentTimeMillis() }

    val shareLinks = _shareLinks
        .combine(contactClipboard.pendingCommitKeys as StateFlow<Set<Any>>) { links, revoking -> links.filter { it.id !in revoking } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // The same flows under the names the Java actions (FilesViewModelAction) read them by.
    @JvmField
    internal val syncingFlag = syncing
    @JvmField
    internal val busyFlag = busy
    @JvmField
    internal val messageFlow = _message

    private val _pendingSend = MutableStateFlow<ContactFilePickerIntent?>(null)
    val pendingSend = _pendingSend

    /** Shared-in drafts not sent yet, listed on the Files screen. */
    internal val draftImports = MutableStateFlow<List<SecureShareImportMetadata>>(emptyList())
    /** The reason the last refresh of the inbox, the outbox or the offers was held (its error message). */
    internal val inboxHoldReason = MutableStateFlow<String?>(null)
    internal val outboxHoldReason = MutableStateFlow<String?>(null)
    internal val offersHoldReason = MutableStateFlow<String?>(null)
    /** The identity repair waiting for review; shown instead of a pending own-device approval. */
    internal val identityRepairReview = MutableStateFlow<ContactIdentityRepairReview?>(null)
    /** The send-target chooser is open. */
    internal val sendTargetsVisible = MutableStateFlow(false)
    /** Upload progress of the file being sent, in percent. */
    internal val sendProgress = MutableStateFlow<Int?>(null)
    /** The share link created last, waiting to be handed to the share sheet or copied. */
    internal val shareLinkHandoff = MutableStateFlow<ShareLinkHandoff?>(null)
    // The names FilesViewModelAction (Java) reads these states under.
    @JvmField internal val dialogFlag: MutableStateFlow<Boolean> = busy
    @JvmField internal val dialogMessage: MutableStateFlow<String?> = securitySetupMessage
    @JvmField internal val refreshFlag: MutableStateFlow<Boolean> = syncing
    @JvmField internal val securityFlag: MutableStateFlow<Boolean> = keyReviewNeeded
    @JvmField internal val shareLinkFlag: MutableStateFlow<Boolean> = linkInProgress
    @JvmField internal val ownCodesPrompt: MutableStateFlow<OwnDeviceFileApproval?> = pendingApproval
    @JvmField internal val contactPrompt: MutableStateFlow<ContactIdentityRepairReview?> = identityRepairReview
    @JvmField internal val contactKeyPrompt: MutableStateFlow<FileContactSecurityReview?> = securityCheck

    // Running operations by label; read and written only under the session store lock.
    internal val activeOperations = LinkedHashMap<String, FileUiOperation>()
    @JvmField internal val featureFlags: MutableMap<String, FileUiOperation> = activeOperations
    private val hibernationLock = AtomicBoolean(false)
    private val retryManager = RetryBackoffState()
    // The retry state under the name FilesViewModelAction's reset reads it by.
    @JvmField
    internal val retryState = retryManager
    /**
     * Session changes trigger a refresh without the refreshing indicator.
     */
    private val sessionListener: () -> Unit = { refresh(false) }

    init {
        tokenStore.addListener(sessionListener)
        // The first load shows the refreshing indicator.
        refresh(true)
    }

    fun getCurrentIdentity(): ClipboardSessionIdentity? = tokenStore.currentIdentity()
    fun isOwner(owner: ClipboardSessionIdentity): Boolean = tokenStore.isCurrentIdentity(owner)

    fun openShareLink(context: Context, id: String, forceReveal: Boolean) {
        val sessionContext = tokenStore.withLock {
            tokenStore.validSessionOf()?.let { SessionContext(it) }
        } ?: return
        val snapshot = sessionContext.snapshot
        val ctx = context.applicationContext
        // Started lazily so the job is in activeJobs before its body runs. This lets
        // cancelTransfer find it even if the import finishes at once.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            secureShareImportStore.importShare(snapshot, sessionContext, id, ctx, forceReveal)
                ?: setMessage(appContext.getString(R.string.share_link_launch_failed))
        }
        activeJobs[id] = job
        job.start()
    }

    /**
     * A refresh still reloads when no one is signed in; it just gets no ticket. With
     * allowConcurrent, a newer refresh replaces the older one's "refresh" entry, so the older
     * one's runOnSession does nothing.
     */
    fun refresh(showProgress: Boolean) {
        val id = runCatching { tokenStore.currentIdentity() }.getOrNull()
        val ticket = if (id != null) beginOperation(id, "refresh", allowConcurrent = true) else null
        viewModelScope.launch {
            lastRefreshIdentity = id
            if (showProgress) _isRefreshing.value = true
            try {
                reloadFiles()
            } finally {
                _isRefreshing.value = false
                if (ticket != null) runOnSession(ticket) {}
            }
        }
    }

    fun retryFailedUploads(context: Context?) {
        val err = _errorMessage.value
        val outbox: List<OutboxItem> = outboxItems.value
        // Only retry when the last error or a failed outbox item is retryable.
        if (!ApiErrorParser.isRetryable(err, true, false) &&
            outbox.none { it.status == "failed" && ApiErrorParser.isRetryable(it.errorMessage, true, false) }
        ) {
            return
        }
        // Only one retry job runs at a time; further calls are ignored while it is active.
        val job = currentDisplayJob
        if (job != null && job.isActive) return
        val id = runCatching { tokenStore.currentIdentity() }.getOrNull() ?: return
        val ctx = context?.applicationContext
        currentDisplayJob = viewModelScope.launch {
            batchRepository.retryFailedUploads(id, ctx, retryManager)
        }
    }

    fun cancelTransfer(fileId: String, upload: Boolean) {
        val id = tokenStore.currentIdentity() ?: return
        // Fails while any other operation holds a ticket, because cancel does not allow
        // concurrency.
        val ticket = beginOperation(id, "cancel:$fileId") ?: return
        // The local job is cancelled before the repository is asked to cancel the transfer.
        activeJobs.remove(fileId)?.cancel()
        viewModelScope.launch {
            try {
                fileRepository.cancelTransfer(fileId, upload)
            } finally {
                runOnSession(ticket) {}
            }
        }
    }

    fun checkSetup() {
        val id = tokenStore.currentIdentity()
        if (id == null) {
            _message.value = appContext.getString(R.string.files_setup_not_signed_in)
            return
        }
        // A running refresh holds the "refresh" label, so setup waits for it to finish.
        if (tokenStore.withLock { activeOperations.containsKey("refresh") }) {
            _message.value = appContext.getString(R.string.files_setup_still_checking)
            return
        }
        enableContactFiles(id)
    }

    fun downloadFile(
        fileId: String,
        expectedSessionId: String?,
        context: Context?,
        displayName: String,
        exportHandler: (Any?) -> Unit,
    ) {
        val snapshot = tokenStore.validSessionOf()
        // A null expectedSessionId skips the owner scope check; a non-null one must match the
        // signed-in scope.
        if (snapshot == null || expectedSessionId != null && computeSessionKey(snapshot) != expectedSessionId) return
        val ctx = context?.applicationContext
        // ctx stays null when no context is given, while the target falls back to the application
        // context.
        val targetContext = context ?: appContext
        viewModelScope.launch {
            // The handler gets the downloaded file, or null when the download failed.
            val file = try {
                fileRepository.downloadFile(snapshot, ctx, displayName, fileId, targetContext)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            exportHandler(file)
        }
    }

    fun reportSendError(message: String?, sessionId: String?, cleanup: Boolean) {
        _sendError.value = message
        _message.value = message
        if (cleanup && sessionId != "enable_manual_e2e_device_approval_required") {
            try {
                io.sentry.Sentry.withScope { scope -> scope.setTag("error_code", sessionId.orEmpty()) }
            } catch (_: Exception) {
            }
        }
    }

    fun setMessage(message: String) {
        _message.value = message
    }

    /** A failed share-link creation: the error's own message when it has one, else the generic text. */
    fun showShareFailure(error: Throwable? = null) {
        _message.value = if (error != null) {
            ErrorReporter.errorMessageWithFallback(appContext, error, "share_link_create", R.string.files_link_create_failed)
        } else {
            appContext.getString(R.string.files_link_create_failed)
        }
    }

    fun reportFailure(exception: Throwable, name: TransferStage, clipboard: String?) {
        // For example, clipboard "a.txt" gives "Could not send a.txt. " followed by the classified
        // message; a null clipboard gives the message alone.
        val msg = ApiErrorParser.classifyThrowable(exception, name)
        val base = if (clipboard != null) "Could not send $clipboard. " else null
        val display = "${base ?: ""}${msg.message}"
        _errorMessage.value = display
        // Any setup code shown earlier is cleared when a failure is reported.
        _e2eSetupCode.value = null
    }

    @OptIn(DelicateCoroutinesApi::class)
    override fun onCleared() {
        // viewModelScope is already cancelled here, so pending entries are flushed globally.
        if (contactClipboard.pendingCount() > 0) {
            GlobalScope.launch { contactClipboard.commitAll() }
        }
        // Without this, the store would keep calling refresh on a cleared ViewModel.
        tokenStore.removeListener(sessionListener)
    }

    fun findOwnedFile(fileId: String, ownerScope: String): OwnedFileRequest? {
        val snapshot = tokenStore.validSessionOf()
        // Returns null when no one is signed in or the owner scope differs.
        if (snapshot == null || computeSessionKey(snapshot) != ownerScope) return null
        return OwnedFileRequest(fileId, snapshot)
    }

    fun queryDisplayName(context: Context, uri: Uri): String? {
        // A null cursor means the provider returned nothing; use closes the cursor either way.
        val cursor = context.contentResolver.query(uri, null, null, null, null) ?: return null
        return cursor.use {
            // The index is -1 when the provider has no display name column.
            val idx = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (it.moveToFirst() && idx >= 0) it.getString(idx) else null
        }
    }

    fun isOperationCurrent(ticket: FileUiOperation): Boolean =
        tokenStore.withLock { activeOperations[ticket.key] === ticket }

    suspend fun revokeShareLink(id: String): Boolean {
        val error = shareLinkRepository.revokeShareLink(id).exceptionOrNull()
        if (error == null) {
            // The link is dropped from the local list only after the server call succeeds.
            _shareLinks.value = _shareLinks.value.filter { it.id != id }
            return true
        }
        _message.value = ErrorReporter.errorMessageWithFallback(
            appContext,
            error,
            "share_link_revoke",
            R.string.files_link_revoke_failed,
        )
        return false
    }

    /**
     * Sends what waits in the outbox of the signed-in identity. With no one signed in nothing is
     * sent; a failed send stays on its outbox row.
     */
    suspend fun flushOutbox(): Result<Unit> {
        val owner = tokenStore.currentIdentity() ?: return Result.success(Unit)
        return fileRepository.flushOutbox(owner)
    }

    suspend fun reloadFiles() {
        val session = tokenStore.validSessionOf()
        try {
            if (session == null) {
                fileRepository.refresh()
            } else {
                // Each list keeps the reason its refresh was held; the others still refresh.
                inboxHoldReason.value = holdReasonOf { fileRepository.syncIncomingTransfers(session, autoDownload = false) }
                outboxHoldReason.value = holdReasonOf { fileRepository.refreshOutbox(session) }
                offersHoldReason.value = holdReasonOf { fileRepository.refreshOffers(session) }
                fileRepository.reloadLocal()
            }
            draftImports.value = withContext(Dispatchers.IO) { secureShareImportStore.listImports() }
            tokenStore.currentIdentity()?.let { applyShareLinks(shareLinkRepository.loadShareLinks(50, it)) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // A failed reload leaves the current state unchanged.
        }
    }

    private suspend fun holdReasonOf(step: suspend () -> Unit): String? = try {
        step()
        null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        e.message ?: e.javaClass.simpleName
    }

    /** A failed load keeps the links shown so far. */
    fun applyShareLinks(links: Result<List<ShareLinkSummary>>) {
        links.onSuccess { _shareLinks.value = it }
    }

    /** The link just created waits for its handoff (share sheet or copy) under the identity it was made for. */
    fun recordShareResult(link: CreatedShareLink, scope: ClipboardSessionIdentity) {
        shareLinkHandoff.value = ShareLinkHandoff(link, FileSelectionFilter(this, scope, 1))
        _message.value = appContext.getString(R.string.files_link_created)
    }

    fun revokeShareLinkInBackground(id: String) {
        viewModelScope.launch { revokeShareLink(id) }
    }

    /** The links revoked with their undo still open: hidden from [shareLinks] until revoked or undone. */
    val shareLinkRevocations get() = contactClipboard

    /** The row's Revoke: the link leaves the list at once and is revoked when its undo snackbar goes. */
    fun revokeShareLinkWithUndo(id: String) = shareLinkRevocations.register(id) { ShareLinkSuspendLambda(this, id, 1)() == true }

    /** The snackbar's Undo: nothing is sent and the link shows again. */
    fun undoRevokeShareLink(id: String) = shareLinkRevocations.unregister(id)

    /** Another files operation is running, so the offer was not accepted. */
    fun onAcceptOfferSessionLost() {
        _message.value = appContext.getString(R.string.files_msg_offer_accept_failed)
    }

    fun onDeclineOfferSessionLost() {
        _message.value = appContext.getString(R.string.files_msg_offer_decline_failed)
    }

    internal suspend fun acceptContactOffer(offer: ContactFileOffer, ticket: FileUiOperation) {
        runWithSession(ticket) { busy.value = true }
        try {
            // The action resolves the ticket with the accepted or failed message.
            OutboxRequestAction(0, offer, ticket, this).invoke()
        } finally {
            tokenStore.withLock { busy.value = false }
        }
    }

    internal suspend fun declineContactOffer(offer: ContactFileOffer, ticket: FileUiOperation) {
        runWithSession(ticket) {
            busy.value = true
            declineInProgress.value = true
        }
        try {
            OutboxRequestAction(1, offer, ticket, this).invoke()
        } finally {
            tokenStore.withLock(ContactStateResetCallback(this, 11))
        }
    }

    /**
     * Opens the send-target chooser (own devices and contacts) with a fresh contacts snapshot. The
     * chosen target then opens [navigator], the document picker, through the chooser's launcher.
     */
    fun openSendPicker(
        navigator: ManagedActivityResultLauncher<String, List<Uri>>,
        context: Context,
        selectedFile: MutableState<FilesSelection?>,
        pendingTransfer: MutableState<ContactFilePickerIntent?>,
    ) {
        val owner = tokenStore.currentIdentity()
        if (owner == null) {
            _message.value = context.getString(R.string.files_msg_sign_in)
            return
        }
        selectedFile.value = null
        pendingTransfer.value = null
        sendTargetsVisible.value = true
        val ticket = beginOperation(owner, "contacts", allowConcurrent = true) ?: return
        viewModelScope.launch {
            try {
                ShareLinkSuspendLambda(this@FilesViewModel, ticket, 0).invoke()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                runWithSession(ticket, ContactStateResetCallback(this@FilesViewModel, 13))
            } finally {
                runOnSession(ticket) {}
            }
        }
    }

    /** Progress of the file being uploaded, in percent; cleared once a failure was recorded. */
    fun updateUploadProgress(errorCode: Ref.ObjectRef<String?>, context: Context, transferred: Long, total: Long) {
        sendProgress.value = if (errorCode.element != null || total <= 0L) null else (transferred * 100L / total).toInt()
    }

    /** The contact's security review before files are sent: shown when the key needs review. */
    suspend fun executeSecurityAction(request: FileUiOperation, recipientUserId: String, owner: ClipboardSessionIdentity) {
        try {
            val review = fileRepository.contactSecurityReview(owner, recipientUserId)
            runWithSession(request) {
                val pending = review.getOrNull()
                when {
                    review.isFailure -> ContactStateResetCallback(this, 21).invoke()
                    pending == null -> ContactStateResetCallback(this, 20).invoke()
                    else -> securityCheck.value = pending
                }
            }
        } finally {
            runOnSession(request) {}
        }
    }

    /** Files picked for a contact: the send ticket is taken under the lock, then each file is sent. */
    fun sendPickedToContact(context: Context, request: ContactFilePickerIntent, uris: List<Uri>) {
        val owner = request.owner
        if (!isOwner(owner)) {
            _message.value = context.getString(R.string.files_msg_acct_contact_files)
            return
        }
        if (uris.isEmpty()) return
        val operation = tokenStore.runLocked(SendTargetSupplier(this, owner, 1)) ?: return
        val applicationContext = context.applicationContext
        viewModelScope.launch {
            executeSendFlow(applicationContext, request.recipientUserId, uris, operation, operation.session, owner)
        }
    }

    suspend fun executeSendFlow(
        context: Context,
        contactUserId: String,
        sourceUris: List<Any?>,
        operation: FileSendOperation,
        session: AuthSessionSnapshot,
        owner: ClipboardSessionIdentity,
    ) {
        try {
            coroutineScope {
                fileSelectionImportTask(owner, sourceUris.map { it as Uri }, this, context, operation, contactUserId, session)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            runWithSession(operation.ui) { reportFailure(e, TransferStage.Upload, null) }
        } finally {
            sendProgress.value = null
            runOnSession(operation.ui, ContactStateResetCallback(this, 17))
        }
        flushOutbox()
    }

    /**
     * Applies the reviewed identity repair (new contact keys, or the restored identity with its old
     * keys); a repair that no longer matches the relay's state is paused.
     */
    suspend fun repairIdentity(operation: FileUiOperation, review: ContactIdentityRepairReview) {
        runWithSession(operation) { busy.value = true }
        try {
            val outcome = fileRepository.e2eRepository.security.applyKeySetChange(review)
            runWithSession(operation) {
                identityRepairReview.value = null
                _message.value = appContext.getString(
                    if (outcome is SyncFailure) R.string.files_repair_paused else R.string.files_msg_security_ready,
                )
            }
        } finally {
            runOnSession(operation, ContactStateResetCallback(this, 0))
        }
    }

    /** Uploads files picked for one own device: several as one batch, a single one directly. */
    internal suspend fun uploadPickedFiles(
        owner: ClipboardSessionIdentity,
        context: Context,
        pickedFiles: List<*>,
        deviceId: String,
        scope: CoroutineScope,
        request: FileSendOperation,
        onStage: (TransferStage) -> Unit,
        onItem: (Any?) -> Unit,
    ) {
        val status = Ref.ObjectRef<TransferStage>()
        status.element = TransferStage.Source
        val fileName = Ref.ObjectRef<String>()
        fileName.element = "file"
        try {
            FilePickUploadLambda(this, owner, context, pickedFiles.map { it as Uri }, status, deviceId, scope, fileName, request, request.session).invoke()
        } finally {
            onStage(status.element)
            onItem(fileName.element)
        }
    }

    /** The files picked for [contact] all went to the outbox. */
    internal fun showImportSummary(context: Context, contact: Contact, imported: Int) {
        _message.value = context.resources.getQuantityString(R.plurals.files_msg_files_added_to_outbox, imported, imported)
    }

    /** Another files operation is running, so the contact-files setup waits. */
    fun onContactFilesUnavailable() {
        _message.value = appContext.getString(R.string.files_setup_still_checking)
    }

    fun onOwnDeviceFilesUnavailable() {
        _message.value = appContext.getString(R.string.files_setup_still_checking)
    }

    /** The codes on both devices were compared: the waiting own-device approval goes on. */
    suspend fun enableContactFiles(ticket: FileUiOperation, review: OwnDeviceFileApproval, comparedCode: String?) {
        approveOwnDeviceFiles(review, ticket)
    }

    /**
     * Continues the own-device approval; it ends (null) once this device holds the approved keys,
     * or comes back with the next step to show.
     */
    suspend fun approveOwnDeviceFiles(review: OwnDeviceFileApproval, ticket: FileUiOperation) {
        runWithSession(ticket) { busy.value = true }
        try {
            val next = ownFileApproval.continueApproval(review)
            runWithSession(ticket) {
                pendingApproval.value = next
                if (next == null) ContactStateResetCallback(this, 4).invoke()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            runWithSession(ticket, KeySetupCallback(e, this, review.owner, true))
        } finally {
            runOnSession(ticket, ContactStateResetCallback(this, 0))
        }
    }

    /**
     * Creates a share link for the picked file under the identity signed in now. The created link
     * comes back through [handoffState] for the share sheet; a failure through [errorState].
     */
    fun createShareLinkHandoff(
        selection: ShareLinkPickerSelection,
        context: Context,
        busyState: MutableState<Boolean>,
        errorState: MutableState<String?>,
        handoffState: MutableState<ShareLinkHandoff?>,
    ) {
        val owner = tokenStore.currentIdentity()
        if (owner == null) {
            errorState.value = context.getString(R.string.files_msg_sign_in)
            return
        }
        val ticket = beginOperation(owner, "shareLink", allowConcurrent = true) ?: return
        busyState.value = true
        errorState.value = null
        linkInProgress.value = true
        shareLinkHandoff.value = null
        _message.value = context.getString(R.string.files_msg_preparing_share_link)
        val appCtx = context.applicationContext
        viewModelScope.launch {
            try {
                ShareLinkRetry(this@FilesViewModel, ticket, this, owner, selection.fileUri, selection.expiryHours, appCtx, selection.downloadLimit)
            } finally {
                busyState.value = false
                val created = shareLinkHandoff.value
                handoffState.value = created
                if (created == null) errorState.value = _message.value
            }
        }
    }

    /**
     * The user confirmed the contact's security code: kind 0 resumes that contact's transfers to
     * this device, any other kind confirms the key and sends the rows queued for the contact.
     */
    fun confirmContactSecurity(review: FileContactSecurityReview, kind: Int) {
        val ticket = beginOperation(review.owner, "security", onBusy = {
            _message.value = appContext.getString(R.string.files_setup_still_checking)
        }) ?: return
        busy.value = true
        viewModelScope.launch(block = KeySetupAction(kind, review, ticket, this))
    }

    /** Deletes a shared-in draft that was not sent, and drops it from the list. */
    fun discardDraftImport(metadata: SecureShareImportMetadata) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { runCatching { secureShareImportStore.deleteImport(metadata) } }
            draftImports.value = draftImports.value.filterNot { it.importId == metadata.importId }
        }
    }

    /**
     * Returns null when approval is not ready, and NotAttempted when an import is skipped. Owner
     * keys are reset before the readiness check, so a repairable error can lead to readiness on
     * the same call.
     */
    suspend fun autoImportOwnFiles(identity: ClipboardSessionIdentity): OwnFileImportResult? {
        val needsRepair = ApiErrorParser.extractErrorCode(_errorMessage.value) in ApiErrorParser.repairableErrorCodes
        if (needsRepair) {
            withContext(Dispatchers.IO) { ownFileApproval.settledOwners.remove(identity) }
        }
        val approvalReady = withContext(Dispatchers.IO) { ownFileApproval.isApprovalReady(identity) }
        if (!approvalReady) return null

        val isCurrent = tokenStore.isCurrentIdentity(identity)
        val transferActive = _activeDownload.value != null || _activeExport.value != null
        val setupRunning = tokenStore.withLock { activeOperations.containsKey("enableContactFiles") }
        // During a repair the identity is imported again even if it was already auto-imported.
        val alreadyImported = !needsRepair && autoImportedIdentity.value == identity
        val deviceList = deviceRepository.devices.value
        val selfDeviceId = identity.deviceId
        if (!isCurrent || transferActive || setupRunning || alreadyImported) {
            return OwnFileImportResult.NotAttempted
        }
        // Importing own files needs at least one other device of this account.
        if (E2eDevices.otherDevices(selfDeviceId, deviceList).isEmpty()) {
            return OwnFileImportResult.NotAttempted
        }
        // Only one import runs at a time; a call that arrives while one is running gives up
        // instead of waiting.
        if (!hibernationLock.compareAndSet(false, true)) {
            return OwnFileImportResult.NotAttempted
        }
        // The finally releases the flag on every path, including early returns and exceptions.
        try {
            fileRepository.reloadLocal()
            val result = ownFileApproval.syncOwnerFileKeys(identity, false)
            if (result != OwnFileImportResult.Imported) {
                return result
            }
            val imported = fileRepository.importOwnFiles(identity)
            // A failed import publishes an empty list, not the previous one.
            tokenStore.withLock { _importedFiles.value = imported.getOrDefault(emptyList()) }
        } finally {
            hibernationLock.set(false)
        }
        // Runs only after a successful import, and after the flag has been released.
        refresh(false)
        return OwnFileImportResult.Imported
    }

    /**
     * The block runs while the session store lock is held, so it must not block for long.
     */
    fun <T> runWithSession(ticket: FileUiOperation, block: () -> T): T? =
        tokenStore.withLock {
            if (activeOperations[ticket.key] === ticket) block() else null
        }

    /**
     * Returns null both for a stale ticket and when the block itself returns null.
     */
    suspend fun <T> runWithSessionSuspend(ticket: FileUiOperation, block: suspend () -> T): T? =
        if (isOperationCurrent(ticket)) block() else null

    /**
     * Returns null if the identity is no longer current. Without allowConcurrent, any running
     * operation, including a refresh, makes this busy: onBusy runs and no ticket is issued.
     */
    fun beginOperation(
        identity: ClipboardSessionIdentity,
        label: String,
        allowConcurrent: Boolean = false,
        onBusy: () -> Any? = {},
    ): FileUiOperation? = tokenStore.withLock {
        when {
            !tokenStore.isCurrentIdentity(identity) -> null
            !allowConcurrent && activeOperations.isNotEmpty() -> {
                onBusy()
                null
            }
            else -> FileUiOperation(identity, label, UUID.randomUUID().toString()).also { activeOperations[label] = it }
        }
    }

    fun enableContactFiles(
        identity: ClipboardSessionIdentity,
        targetName: String? = null,
        silent: Boolean = false,
        retry: Boolean = false,
        forceReimport: Boolean = false,
    ) {
        val ticket = beginOperation(identity, "enableContactFiles", onBusy = {
            if (!silent) _message.value = appContext.getString(R.string.files_setup_still_checking)
        }) ?: return
        viewModelScope.launch {
            try {
                // Null: the relay has no key set yet, or this phone's keys already match. A retry
                // continues the approval already waiting.
                val waiting = pendingApproval.value?.takeIf { retry && it.owner == identity }
                val approval = if (waiting != null) {
                    ownFileApproval.continueApproval(waiting)
                } else {
                    ownFileApproval.startApproval(identity, forceReimport)
                }
                runWithSession(ticket) {
                    pendingApproval.value = approval
                    securitySetupMessage.value = null
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The setup failure is reported, and key review opened where the keys differ.
                runWithSession(ticket, KeySetupCallback(e, this@FilesViewModel, identity, !silent))
            } finally {
                runOnSession(ticket) {}
            }
        }
    }

    /**
     * Tickets are compared by reference. A stale ticket, one whose label has since been taken by a
     * newer ticket, removes nothing and skips onFinished.
     */
    fun runOnSession(ticket: FileUiOperation, onFinished: () -> Any?) {
        tokenStore.withLock {
            if (activeOperations[ticket.key] === ticket) {
                activeOperations.remove(ticket.key)
                onFinished()
            }
        }
    }
}
