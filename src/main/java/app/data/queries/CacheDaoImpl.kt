package app.data.queries

import android.content.Context
import android.os.CancellationSignal
import android.util.Log
import androidx.room.b0
import androidx.room.e0
import app.support.CompatUtils
import backends.BackendRegistry
import backends.BackendResponse
import builders.LogEventBuilder
import cct.CctBackend
import cct.CctExtras
import cctmodel.AndroidClientInfo
import cctmodel.BatchedLogRequest
import cctmodel.ClientInfo
import cctmodel.LogEvent
import cctmodel.LogRequest
import cctmodel.MobileSubtype
import cctmodel.NetworkConnectionInfo
import cctmodel.NetworkType
import cctmodel.QosTier
import com.pritabex.app.data.db.AppDatabase_Impl
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.db.CachedFileDao
import com.pritabex.app.data.db.ContactCacheEntry
import com.pritabex.app.data.db.ContactFolderCacheEntry
import com.pritabex.app.data.db.ContactInvitationCacheEntry
import com.pritabex.app.data.db.ContactSnapshotMeta
import com.pritabex.app.data.db.ContactsDao
import b3.DaoStatementAdapter
import b3.DbCallable
import b3.RowBinderSource
import b3.RowMapperSource
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.Executor
import jobs.NextRequestTask
import jobs.PendingEventsTask
import logging.LogUtil
import metrics.ClientMetrics
import persistence.ClientHealthMetricsStore
import persistence.EventStore
import persistence.LocalEventStore
import persistence.PersistedEvent
import runtime.EncodedPayload
import runtime.EncoderHolder
import runtime.TransportEvent
import runtime.UploadContext
import scheduling.DeferredAction
import synchronization.CriticalSectionGuard
import time.Clock
import transport.Encoding
import uploads.TransientErrorTask

/**
 * Both DAO interfaces and the event uploader live here. The DAO methods cast database to
 * AppDatabase_Impl, so they work only on an instance built by the first constructor.
 */
class CacheDaoImpl : CachedFileDao, ContactsDao {
    // The fields serve two roles: the DAO adapters built from the database,
    // or the collaborators handed to the uploader constructor.
    @JvmField
    val database: Any
    @JvmField
    val contactAdapter: Any
    @JvmField
    val folderAdapter: Any
    @JvmField
    val inviteAdapter: Any
    @JvmField
    val metaAdapter: Any
    @JvmField
    val fileAdapter: Any
    @JvmField
    val fileQueryAdapter: Any
    @JvmField
    val contactQueryAdapter: Any
    @JvmField
    val snapshotWriter: Any

    // mode picks which of the two adapter sets is built
    constructor(database: AppDatabase_Impl, mode: Int) {
        // Any mode other than 1 builds the second set, so 0 and unknown values behave alike.
        when (mode) {
            1 -> {
                this.database = database
                contactAdapter = StatementSqlProvider(database, 1)
                folderAdapter = StatementSqlProvider(database, 2)
                inviteAdapter = StatementSqlProvider(database, 3)
                metaAdapter = StatementSqlProvider(database, 4)
                snapshotWriter = io.sentry.internal.debugmeta.c_2(RowMapperSource(database, 12), RowBinderSource(
                    database,
                    5
                )
                )
                fileAdapter = io.sentry.internal.debugmeta.c_2(RowMapperSource(database, 13), RowBinderSource(
                    database,
                    6
                )
                )
                fileQueryAdapter = io.sentry.internal.debugmeta.c_2(
                    RowMapperSource(database, 14),
                    RowBinderSource(database, 3)
                )

                contactQueryAdapter = io.sentry.internal.debugmeta.c_2(
                    RowMapperSource(database, 11),
                    RowBinderSource(database, 4)
                )
            }
            else -> {
                this.database = database
                contactAdapter = DaoStatementAdapter(database, 21)
                folderAdapter = DaoStatementAdapter(database, 22)
                inviteAdapter = DaoStatementAdapter(database, 23)
                metaAdapter = DaoStatementAdapter(database, 24)
                fileAdapter = DaoStatementAdapter(database, 25)
                fileQueryAdapter = DaoStatementAdapter(database, 26)
                contactQueryAdapter = DaoStatementAdapter(database, 27)
                snapshotWriter = io.sentry.internal.debugmeta.c_2(RowMapperSource(database, 8), RowBinderSource(database, 2))
            }
        }
    }

    /**
     * Each collaborator is parked in a DAO-named field and read back by cast in uploadEvents.
     * context goes to database, registry to contactAdapter, store to folderAdapter, scheduler to
     * inviteAdapter, executor to metaAdapter, guard to fileAdapter, the two clocks to
     * fileQueryAdapter and contactQueryAdapter, and the metrics store to snapshotWriter. Keep both
     * sides in step.
     */
    constructor(
        context: Context,
        backendRegistry: BackendRegistry,
        eventStore: EventStore,
        workScheduler: DeferredAction,
        executor: Executor,
        guard: CriticalSectionGuard,
        clock: Clock,
        uptimeClock: Clock,
        clientHealthMetricsStore: ClientHealthMetricsStore,
    ) {
        this.database = context
        contactAdapter = backendRegistry
        folderAdapter = eventStore
        inviteAdapter = workScheduler
        metaAdapter = executor
        fileAdapter = guard
        fileQueryAdapter = clock
        contactQueryAdapter = uptimeClock
        snapshotWriter = clientHealthMetricsStore
    }

    // Sends the pending events of the context in batches until none are left
    // or the backend reports a transient error, which reschedules the upload.
    @Suppress("UNCHECKED_CAST")
    fun uploadEvents(transportContext: UploadContext, attemptNumber: Int) {
        val extras = transportContext.extras
        // uploadEvents works only on an instance built by the uploader constructor, and the guard
        // passed there must also be a LocalEventStore. Otherwise the casts here and three lines
        // down throw ClassCastException. The DAO constructor stores adapters in these fields, so
        // calling uploadEvents on such an instance fails the same way.
        val guard = fileAdapter as CriticalSectionGuard
        val backend = (contactAdapter as BackendRegistry).get(transportContext.backendName)
        var nextRequestMillis = 0L
        val eventStore = guard as LocalEventStore
        while (true) {
            // Each pending check and each batch load runs inside the store's critical section.
            val hasPendingQuery = PendingEventsTask(this, transportContext, 0)
            if (!(eventStore.runCriticalSection(hasPendingQuery) as Boolean)) {
                break
            }
            val persistedEvents = eventStore.runCriticalSection(PendingEventsTask(this, transportContext, 1)) as Iterable<*>
            // An empty load returns at once, skipping the next-request record at the end of the
            // method, just like the transient path.
            if (!persistedEvents.iterator().hasNext()) {
                return
            }
            // status 1 = ok, 2 = transient error, 3 = fatal error, 4 = invalid payload
            val response: BackendResponse = run send@{
                // An unknown backend is reported as fatal rather than transient, so the batch is
                // not rescheduled.
                if (backend == null) {
                    LogUtil.debug(transportContext, "Uploader", "Unknown backend for %s, deleting event batch for it...")
                    BackendResponse(3, -1L)
                } else {
                    val events = ArrayList<TransportEvent>()
                    for (persisted in persistedEvents as Iterable<PersistedEvent>) {
                        events.add(persisted.event)
                    }
                    // The client-metrics event is appended only for contexts with extras.
                    // Likewise, the success path runs its extra step only when extras are present.
                    if (extras != null) {
                        val metricsStore = snapshotWriter as ClientHealthMetricsStore
                        val clientMetrics = eventStore.runCriticalSection(
                            com.google.firebase.messaging.k0_2(metricsStore, 27)
                        ) as ClientMetrics
                        val metricsEventBuilder = com.google.crypto.tink.internal.r_2()
                        metricsEventBuilder.e = HashMap<String, String>()
                        // The first clock is the wall clock and the second the uptime clock,
                        // matching the order given to the uploader constructor.
                        metricsEventBuilder.c = (fileQueryAdapter as Clock).getTime()
                        metricsEventBuilder.d = (contactQueryAdapter as Clock).getTime()
                        metricsEventBuilder.a = "GDT_CLIENT_METRICS"
                        val protoEncoding = Encoding("proto")
                        val encoder = EncoderHolder.encoder
                        val stream = ByteArrayOutputStream()
                        try {
                            encoder.encode(clientMetrics, stream)
                        } catch (e: IOException) {
                            // writing to an in-memory stream does not fail
                        }
                        val bytes = stream.toByteArray()
                        metricsEventBuilder.b = EncodedPayload(protoEncoding, bytes)
                        val metricsEvent = metricsEventBuilder.e()
                        events.add((backend as CctBackend).decorate(metricsEvent))
                    }
                    val cctBackend = backend as CctBackend
                    // Each transport name becomes one LogRequest, and events keep their arrival
                    // order within a group. HashMap iteration leaves the order of requests across
                    // names unspecified.
                    val eventsByName = HashMap<String, MutableList<TransportEvent>>()
                    for (event in events) {
                        val name = event.transportName
                        if (!eventsByName.containsKey(name)) {
                            val group = ArrayList<TransportEvent>()
                            group.add(event)
                            eventsByName[name] = group
                            continue
                        }
                        eventsByName.getValue(name).add(event)
                    }
                    val logRequests = ArrayList<LogRequest>()
                    for (entry in eventsByName.entries) {
                        // Device fields come only from the first event of each group. Values
                        // carried by later events in the same group are not read.
                        val first = entry.value[0]
                        val qosTier = QosTier.DEFAULT
                        val requestTimeMs = cctBackend.wallTimeClock.getTime()
                        val requestUptimeMs = cctBackend.uptimeClock.getTime()
                        val sdkVersion: Int? = first.getInteger("sdk-version")
                        val model = first.getString("model")
                        val hardware = first.getString("hardware")
                        val device = first.getString("device")
                        val product = first.getString("product")
                        val osBuild = first.getString("os-uild")
                        val manufacturer = first.getString("manufacturer")
                        val fingerprint = first.getString("fingerprint")
                        val country = first.getString("country")
                        val locale = first.getString("locale")
                        val mccMnc = first.getString("mcc_mnc")
                        val applicationBuild = first.getString("application_build")
                        val androidClientInfo = AndroidClientInfo(
                            sdkVersion, model, hardware, device, product, osBuild,
                            manufacturer, fingerprint, locale, country, mccMnc, applicationBuild
                        )
                        val clientInfo = ClientInfo(androidClientInfo)
                        var logSourceId: Int?
                        var logSourceName: String?
                        try {
                            // A transport name that parses as an Int becomes the numeric source
                            // id, for example "123" gives id 123. Anything else, including "abc"
                            // or a number too large for Int such as "99999999999", is sent as the
                            // source name instead.
                            logSourceId = Integer.parseInt(entry.key)
                            logSourceName = null
                        } catch (e: NumberFormatException) {
                            logSourceName = entry.key
                            logSourceId = null
                        }
                        val logEvents = ArrayList<LogEvent>()
                        for (event in entry.value) {
                            val payload = event.encodedPayload
                            val encoding = payload.encoding
                            val payloadBytes = payload.bytes
                            val builder: LogEventBuilder
                            // Proto payloads are sent as raw bytes and JSON payloads as UTF-8
                            // text. Any other encoding is skipped with a warning, so a group whose
                            // events are all skipped still yields a LogRequest with an empty event
                            // list.
                            if (encoding == Encoding("proto")) {
                                builder = LogEventBuilder(0)
                                builder.sourceExtension = payloadBytes
                            } else {
                                if (encoding != Encoding("json")) {
                                    val tag = "TRuntime." + "CctTransportBackend"
                                    // 5 is Log.WARN.
                                    if (Log.isLoggable(tag, 5)) {
                                        Log.w(tag, "Received event of unsupported encoding $encoding. Skipping...")
                                    }
                                    continue
                                }
                                val charset = Charset.forName("UTF-8")
                                val json = String(payloadBytes, charset)
                                builder = LogEventBuilder(0)
                                builder.sourceExtensionJson = json
                            }
                            builder.eventTimeMs = event.eventMillis
                            builder.eventUptimeMs = event.uptimeMillis
                            val tzOffset = event.metadata.get("tz-offset") as String?
                            builder.timezoneOffsetSeconds = if (tzOffset == null) 0L else tzOffset.toLong()
                            val netType = event.getInteger("net-type")
                            // Codes absent from the value maps give null, so the connection info
                            // carries null for unknown network types or subtypes.
                            val networkType = NetworkType.valueMap.get(netType) as NetworkType?
                            val mobileSubtypeCode = event.getInteger("mobile-subtype")
                            val mobileSubtype = MobileSubtype.valueMap.get(mobileSubtypeCode) as MobileSubtype?
                            builder.networkConnectionInfo = NetworkConnectionInfo(networkType, mobileSubtype)
                            val code = event.code
                            if (code != null) {
                                builder.eventCode = code
                            }
                            // Every missing name is collected before the throw, so the message
                            // lists them all, for example "Missing required properties:
                            // eventTimeMs eventUptimeMs".
                            var missing = if (builder.eventTimeMs as Long? == null) " eventTimeMs" else ""
                            if (builder.eventUptimeMs as Long? == null) {
                                missing = missing + " eventUptimeMs"
                            }
                            if (builder.timezoneOffsetSeconds as Long? == null) {
                                missing = androidx.compose.foundation.text.modifiers.e_2.l(missing, " timezoneOffsetSeconds")
                            }
                            if (!missing.isEmpty()) {
                                throw IllegalStateException("Missing required properties:" + missing)
                            }
                            val eventTimeMs = builder.eventTimeMs as Long
                            val eventCode = builder.eventCode as Int?
                            val eventUptimeMs = builder.eventUptimeMs as Long
                            val sourceExtension = builder.sourceExtension as ByteArray?
                            val sourceExtensionJson = builder.sourceExtensionJson as String?
                            val timezoneOffsetSeconds = builder.timezoneOffsetSeconds as Long
                            val networkConnectionInfo = builder.networkConnectionInfo as NetworkConnectionInfo?
                            logEvents.add(
                                LogEvent(
                                    eventTimeMs, eventCode, eventUptimeMs, sourceExtension,
                                    sourceExtensionJson, timezoneOffsetSeconds, networkConnectionInfo
                                )
                            )
                        }
                        logRequests.add(LogRequest(requestTimeMs, requestUptimeMs, clientInfo, logSourceId, logSourceName, logEvents))
                    }
                    val batchedRequest = BatchedLogRequest(logRequests)
                    var url = cctBackend.endPoint
                    var apiKey: String? = null
                    // Without extras the backend's default endpoint is used with no API key. An
                    // endpoint in the extras replaces it, while a null endpoint there keeps the
                    // default.
                    if (extras != null) {
                        try {
                            val cctExtras = CctExtras.fromByteArray(extras)
                            apiKey = cctExtras.apiKey
                            val endPoint = cctExtras.endPoint
                            if (endPoint != null) {
                                url = CctBackend.parseUrl(endPoint)
                            }
                        } catch (e: IllegalArgumentException) {
                            // Extras that fail to parse are treated as a fatal error, not retried.
                            return@send BackendResponse(3, -1L)
                        }
                    }
                    try {
                        var request: DeferredAction? = DeferredAction(url, batchedRequest, apiKey)
                        val sendRequest = com.google.firebase.messaging.k0_2(cctBackend, 22)
                        // follows at most four redirects
                        var redirectsLeft = 5
                        var httpResponse: com.google.crypto.tink.shaded.protobuf.d_2
                        // Counting down from 5 with a pre-decrement allows up to five sends. If
                        // the fifth response still carries a redirect, it is not followed, and
                        // that response's status is the one classified below.
                        do {
                            httpResponse = sendRequest.c(request)
                            val redirect = httpResponse.c as URL?
                            if (redirect != null) {
                                LogUtil.debug(redirect, "CctTransportBackend", "Following redirect to: %s")
                                val body = request!!.body as BatchedLogRequest
                                val key = request.apiKey as String?
                                request = DeferredAction(redirect, body, key)
                            } else {
                                request = null
                            }
                        } while (request != null && --redirectsLeft >= 1)
                        val httpStatus = httpResponse.a
                        if (httpStatus == 200) {
                            return@send BackendResponse(1, httpResponse.b)
                        }
                        // 404 is grouped with 5xx as transient, so the batch is kept and retried.
                        // Every other status below 500 is final: 400 means an invalid payload, and
                        // anything else, including a leftover 3xx, is fatal.
                        if (httpStatus < 500 && httpStatus != 404) {
                            if (httpStatus == 400) BackendResponse(4, -1L) else BackendResponse(3, -1L)
                        } else {
                            BackendResponse(2, -1L)
                        }
                    } catch (e: IOException) {
                        // A network failure counts as transient, so the events are kept and the
                        // upload is rescheduled.
                        LogUtil.error("CctTransportBackend", "Could not make request to the backend", e)
                        BackendResponse(2, -1L)
                    }
                }
            }
            val status = response.status
            // A transient failure returns before the last line of the method, so no next-request
            // time is recorded. The rescheduled run gets attemptNumber + 1.
            if (status == 2) {
                eventStore.runCriticalSection(TransientErrorTask(this, persistedEvents, transportContext, nextRequestMillis))
                (inviteAdapter as DeferredAction).schedule(transportContext, attemptNumber + 1, true)
                return
            }
            // This runs for every non-transient outcome (ok, fatal or invalid payload), before the
            // status-specific steps below.
            eventStore.runCriticalSection(com.google.firebase.messaging.g_2(17, this, persistedEvents))
            if (status == 1) {
                // The longest wait across all batches of this run wins. For example, batch waits
                // of 0, 30000 and 10000 leave 30000.
                nextRequestMillis = Math.max(nextRequestMillis, response.nextRequestWaitMillis)
                if (extras != null) {
                    eventStore.runCriticalSection(com.google.firebase.messaging.k0_2(this, 29))
                }
            } else if (status == 4) {
                // Invalid-payload events are counted per transport name, for example two events
                // named "a" and one named "b" give {a=2, b=1}.
                val countByName = HashMap<String, Int>()
                for (persisted in persistedEvents as Iterable<PersistedEvent>) {
                    val name = persisted.event.transportName
                    if (!countByName.containsKey(name)) {
                        countByName[name] = 1
                        continue
                    }
                    countByName[name] = countByName.getValue(name) + 1
                }
                eventStore.runCriticalSection(com.google.firebase.messaging.g_2(18, this, countByName))
            }
        }
        // This is reached only once the pending check reports nothing left. Empty loads and
        // transient failures return before it.
        eventStore.runCriticalSection(NextRequestTask(this, transportContext, nextRequestMillis))
    }

    /**
     * Writes go through executeTransaction. Reads go through executeInTransaction with a fresh
     * CancellationSignal per call.
     */
    override suspend fun upsert(cachedFile: CachedFile)
    = CompatUtils.executeTransaction(database as AppDatabase_Impl, DbCallable(3, this, cachedFile))

    override suspend fun upsertAll(files: List<CachedFile>) = CompatUtils.executeTransaction(database as AppDatabase_Impl, DbCallable(4, this, files))

    override suspend fun delete(ownerScope: String, fileId: String)
    = CompatUtils.executeTransaction(database as AppDatabase_Impl, StringPairWriter(this, fileId, ownerScope, 3))
    override suspend fun markDownloaded(ownerScope: String, fileId: String, localPath: String)  = CompatUtils.executeTransaction(database as AppDatabase_Impl, UpdateByStrings(fileId, localPath, ownerScope, 0, this))
    override suspend fun markLocalCopyMissing(ownerScope: String, fileId: String)
    = CompatUtils.executeTransaction(database as AppDatabase_Impl, StringPairWriter(this, fileId, ownerScope, 2))

    override suspend fun markLocallyDismissed(ownerScope: String, fileId: String)
    = CompatUtils.executeTransaction(database as AppDatabase_Impl, StringPairWriter(this, fileId, ownerScope, 1))
    override suspend fun markSeen(ownerScope: String, fileId: String)
    = CompatUtils.executeTransaction(database as AppDatabase_Impl, StringPairWriter(this, fileId, ownerScope, 0))
    override suspend fun dismissAll(ownerScope: String) = CompatUtils.executeTransaction(database as AppDatabase_Impl, DbCallable(2, this, ownerScope))
    /**
     * Newest uploads come first. Deleted and locally dismissed rows are excluded.
     */
    override suspend fun getInboxFiles(ownerScope: String) = CompatUtils.executeInTransaction(database as AppDatabase_Impl, CancellationSignal(), CachedFileQuery(this, e0.i(1, "SELECT * FROM cached_files WHERE ownerScope = ? AND isDeleted = 0 AND locallyDismissed = 0 ORDER BY uploadedAtUtc DESC").apply { m(1, ownerScope) }, 0))
    override suspend fun getById(fileId: String, ownerScope: String) = CompatUtils.executeInTransaction(database as AppDatabase_Impl, CancellationSignal(), CachedFileQuery(this, e0.i(2, "SELECT * FROM cached_files WHERE ownerScope = ? AND id = ?").apply { m(1, ownerScope); m(2, fileId) }, 1))
    override suspend fun getLocalPaths(ownerScope: String) = CompatUtils.executeInTransaction(database as AppDatabase_Impl, CancellationSignal(), CachedFileQuery(this, e0.i(1, "SELECT localPath FROM cached_files WHERE ownerScope = ? AND localPath IS NOT NULL").apply { m(1, ownerScope) }, 2))
    override suspend fun getDownloadedFiles(ownerScope: String) = CompatUtils.executeInTransaction(database as AppDatabase_Impl, CancellationSignal(), CachedFileQuery(this, e0.i(1, "SELECT * FROM cached_files WHERE ownerScope = ? AND localPath IS NOT NULL").apply { m(1, ownerScope) }, 3))
    override suspend fun countUnownedFiles() = CompatUtils.executeInTransaction(database as AppDatabase_Impl, CancellationSignal(), CachedFileQuery(this, e0.i(0, "SELECT COUNT(*) FROM cached_files WHERE ownerScope = ''"), 4))
    override suspend fun countNewFiles(ownerScope: String) = CompatUtils.executeInTransaction(database as AppDatabase_Impl, CancellationSignal(), CachedFileQuery(this, e0.i(1, "SELECT COUNT(*) FROM cached_files WHERE ownerScope = ? AND isNew = 1 AND isDeleted = 0 AND locallyDismissed = 0").apply { m(1, ownerScope) }, 5))
    override suspend fun getNewFileIds(ownerScope: String) = CompatUtils.executeInTransaction(database as AppDatabase_Impl, CancellationSignal(), CachedFileQuery(this, e0.i(1, "SELECT id FROM cached_files WHERE ownerScope = ? AND isNew = 1 AND isDeleted = 0 AND locallyDismissed = 0").apply { m(1, ownerScope) }, 6))
    /**
     * The oldest upload comes first, so pending downloads are processed in upload order.
     */
    override suspend fun getPendingDownloadIds(ownerScope: String) = CompatUtils.executeInTransaction(database as AppDatabase_Impl, CancellationSignal(), CachedFileQuery(this, e0.i(1, "SELECT id FROM cached_files WHERE ownerScope = ? AND isDownloaded = 0 AND isNew = 1 AND isDeleted = 0 AND locallyDismissed = 0 ORDER BY uploadedAtUtc ASC").apply { m(1, ownerScope) }, 7))
    override suspend fun deleteAll() = CompatUtils.executeTransaction(database as AppDatabase_Impl, UnitTransaction(this, 1))
    /**
     * Rows sort by nickname, falling back to displayName, ignoring case. For example, a contact
     * with no nickname and displayName "bob" sorts between "Alice" and "Carl".
     */
    override suspend fun getContacts(accountId: String) = CompatUtils.executeInTransaction(database as AppDatabase_Impl, CancellationSignal(), ContactQueryTask(this, e0.i(1, "SELECT * FROM contact_cache WHERE ownerAccountId = ? AND status = 'active' ORDER BY COALESCE(nickname, displayName) COLLATE NOCASE ASC").apply { m(1, accountId) }, 0))
    override suspend fun getBlockedContacts(accountId: String) = CompatUtils.executeInTransaction(database as AppDatabase_Impl, CancellationSignal(), ContactQueryTask(this, e0.i(1, "SELECT * FROM contact_cache WHERE ownerAccountId = ? AND status = 'blocked' ORDER BY COALESCE(nickname, displayName) COLLATE NOCASE ASC").apply { m(1, accountId) }, 1))
    /**
     * LIMIT 1 returns at most one row even if several match.
     */
    override suspend fun getContact(accountId: String, contactUserId: String) = CompatUtils.executeInTransaction(database as AppDatabase_Impl, CancellationSignal(), ContactQueryTask(this, e0.i(2, "SELECT * FROM contact_cache WHERE ownerAccountId = ? AND contactUserId = ? LIMIT 1").apply { m(1, accountId); m(2, contactUserId) }, 2))
    override suspend fun getInvitations(accountId: String) = CompatUtils.executeInTransaction(database as AppDatabase_Impl, CancellationSignal(), ContactQueryTask(this, e0.i(1, "SELECT * FROM contact_invitation_cache WHERE ownerAccountId = ? ORDER BY createdAtUtc ASC").apply { m(1, accountId) }, 3))
    override suspend fun getFolders(accountId: String) = CompatUtils.executeInTransaction(database as AppDatabase_Impl, CancellationSignal(), ContactQueryTask(this, e0.i(1, "SELECT * FROM contact_folder_cache WHERE ownerAccountId = ? ORDER BY displayName COLLATE NOCASE ASC").apply { m(1, accountId) }, 4))
    /**
     * LIMIT 1 returns at most one meta row per account.
     */
    override suspend fun getMeta(accountId: String) = CompatUtils.executeInTransaction(database as AppDatabase_Impl, CancellationSignal(), ContactQueryTask(this, e0.i(1, "SELECT * FROM contact_snapshot_meta WHERE ownerAccountId = ? LIMIT 1").apply { m(1, accountId) }, 5))
    override suspend fun upsertContacts(contacts: List<ContactCacheEntry>) = CompatUtils.executeTransaction(database as AppDatabase_Impl, ListWriteTask(this, contacts, 0))
    override suspend fun upsertInvitations(invitations: List<ContactInvitationCacheEntry>) = CompatUtils.executeTransaction(database as AppDatabase_Impl, ListWriteTask(this, invitations, 1))
    override suspend fun upsertFolders(folders: List<ContactFolderCacheEntry>) = CompatUtils.executeTransaction(database as AppDatabase_Impl, ListWriteTask(this, folders, 2))
    override suspend fun upsertMeta(meta: ContactSnapshotMeta)
    = CompatUtils.executeTransaction(database as AppDatabase_Impl, DbCallable(10, this, meta))

    override suspend fun replaceSnapshot(ownerAccountId: String, contacts: List<ContactCacheEntry>, folders: List<ContactFolderCacheEntry>, invitations: List<ContactInvitationCacheEntry>, meta: ContactSnapshotMeta) = b0.a(database as AppDatabase_Impl, SyncStepFunction(this, ownerAccountId, contacts, folders, invitations, meta, 0))
    override suspend fun clearContacts(ownerAccountId: String)
    = CompatUtils.executeTransaction(database as AppDatabase_Impl, ContactsClearTask(this, ownerAccountId, 0))
    override suspend fun clearInvitations(ownerAccountId: String)
    = CompatUtils.executeTransaction(database as AppDatabase_Impl, ContactsClearTask(this, ownerAccountId, 1))
    override suspend fun clearFolders(ownerAccountId: String)
    = CompatUtils.executeTransaction(database as AppDatabase_Impl, ContactsClearTask(this, ownerAccountId, 2))
    override suspend fun clearMeta(ownerAccountId: String)
    = CompatUtils.executeTransaction(database as AppDatabase_Impl, ContactsClearTask(this, ownerAccountId, 3))
    override suspend fun clearAccount(ownerAccountId: String)
    = b0.a(database as AppDatabase_Impl, androidx.compose.animation.core.f_2(14, this, ownerAccountId))
}
