package app.clipboard

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.CancellationSignal
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log
import android.util.SparseIntArray

import androidx.core.app.FrameMetricsAggregator
import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.WorkSpec

import adapter.ClipInsertAdapter
import adapter.ClipUpdateAdapter
import adapter.DaoTask
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.pritabex.app.data.clipboard.ContactClipboardCustodyRecord
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.clipboard.ContactKeyRepairIntent
import com.pritabex.app.data.db.AppDatabase_Impl
import com.pritabex.app.data.db.SavedClip
import com.pritabex.app.data.db.SavedClipDao
import config.WorkConfiguration
import dao.ClipQueryTask
import dao.DeleteAllClipsTask
import dao.DeleteClipTask
import dao.FavoriteTask
import dao.MarkUsedTask
import dao.SavedClipStatement
import database.RoomCalls
import executor.WorkTaskExecutor
import extras.ExtrasHolder
import foreground.ForegroundWorkProcessor
import handles.KeysetHolder
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.util.AutoClosableReentrantLock
import io.sentry.util.LazyEvaluator
import keysets.KeyTemplateSpec
import keysets.KeysetContainer
import keysets.KeysetUtil
import keystore.KeystoreClient
import keystore.KeystoreKeysetManager
import keystore.MasterKeyAead
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.withContext
import protos.EncryptedKeysetData
import protos.KeyStatus
import protos.KeysetData
import protos.KeysetDataBuilder
import app.ui.remotefiles.RelaySupport

import java.io.ByteArrayInputStream
import java.io.CharConversionException
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyPairGenerator
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.ProviderException
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import java.util.WeakHashMap

/**
 * Several roles share the same seven slots: pending commit tracking, the saved clip DAO, an encrypted keyset
 * builder, a worker builder, frame metrics tracking and custody of the contact-clipboard key sets.
 * Each constructor gives the slots the meaning of its role.
 */
@Suppress("UNCHECKED_CAST")
class ContactClipboardStore : SavedClipDao {

    /** Commit lock, Android context, foreground processor or raw custody record reader. */
    @JvmField
    var lock: Any? = null

    /** Hidden-set listener, database, work configuration, keyset name, frame aggregator or custody scope. */
    @JvmField
    var preferenceFileName: Any? = null

    /** Pending commits, statement, task executor, preference file name, Sentry options or participant id. */
    @JvmField
    var legacyAssociatedData: Any? = null

    /** Commit attempt channel, statement, work database, master key URI, frame snapshots or record writer. */
    @JvmField
    var masterKeyUri: Any? = null

    /** Hidden keys, statement, work spec, master key, main looper handler or repair snapshot reader. */
    @JvmField
    var hidden: Any? = null

    /** Read-only hidden keys, statement, tags, key template, frame lock or key set list reader. */
    @JvmField
    var pendingCommitKeys: Any? = null

    /** Attempt flow, upsert adapter, application context, keyset manager, availability flag or Gson. */
    @JvmField
    var gson: Any? = null

    /**
     * The hidden set is exposed read-only through pendingCommitKeys. Only register,
     * commitAndRemove and unregister change it.
     */
    constructor(onHiddenChanged: (Set<Any>) -> Unit) {
        preferenceFileName = onHiddenChanged
        legacyAssociatedData = LinkedHashMap<Any, suspend () -> Boolean>()
        lock = Any()
        val attempts = Channel<Any>(Channel.UNLIMITED)
        masterKeyUri = attempts
        val hidden = MutableStateFlow<Set<Any>>(emptySet())
        this.hidden = hidden
        pendingCommitKeys = hidden.asStateFlow()
        gson = attempts.receiveAsFlow()
    }

    constructor(database: AppDatabase_Impl) {
        preferenceFileName = database
        legacyAssociatedData = SavedClipStatement(database, 20)
        lock = SavedClipStatement(database, 21)
        masterKeyUri = SavedClipStatement(database, 22)
        hidden = SavedClipStatement(database, 23)
        pendingCommitKeys = SavedClipStatement(database, 24)
        val insertAdapter = ClipInsertAdapter(database, 16)
        val updateAdapter = ClipUpdateAdapter(database, 8)
        gson = io.sentry.internal.debugmeta.c_2(insertAdapter, updateAdapter)
    }

    constructor() {
        lock = null
        preferenceFileName = null
        legacyAssociatedData = null
        masterKeyUri = null
        hidden = null
        pendingCommitKeys = null
    }

    constructor(
        context: Context,
        configuration: WorkConfiguration,
        workTaskExecutor: WorkTaskExecutor,
        foregroundProcessor: ForegroundWorkProcessor,
        workDatabase: WorkDatabase,
        workSpec: WorkSpec,
        tags: ArrayList<String>,
    ) {
        preferenceFileName = configuration
        legacyAssociatedData = workTaskExecutor
        lock = foregroundProcessor
        masterKeyUri = workDatabase
        hidden = workSpec
        pendingCommitKeys = tags
        gson = context.applicationContext
        ExtrasHolder(9)
    }

    constructor(variant: Int)

    /**
     * Only Android Keystore URIs are accepted. Any other scheme throws before the field changes.
     */
    fun setMasterKeyUri(masterKeyUri: String) {
        if (!masterKeyUri.startsWith("android-keystore://")) {
            throw IllegalArgumentException("key URI must start with android-keystore://")
        }
        this.masterKeyUri = masterKeyUri
    }

    /**
     * Both the context and the preference name are required. The third value may be null, and
     * build then reads from the default shared preferences.
     */
    fun configure(context: Context?, preferenceFileName: String?, keysetName: String?) {
        if (context == null) {
            throw IllegalArgumentException("need an Android context")
        }
        if (preferenceFileName == null) {
            throw IllegalArgumentException("need a keyset name")
        }
        this.lock = context
        this.preferenceFileName = preferenceFileName
        this.legacyAssociatedData = keysetName
    }

    fun addActivity(activity: Activity) {
        val frameLock = pendingCommitKeys as AutoClosableReentrantLock
        frameLock.acquire()
        // use releases the lock that acquire took, even if the block throws.
        frameLock.use {
            if (isFrameMetricsAggregatorAvailable()) {
                runSafelyOnUiThread(
                    Runnable { ((preferenceFileName as LazyEvaluator<*>).value as FrameMetricsAggregator).add(activity) },
                    "FrameMetricsAggregator.add",
                )
                val frameCounts = calculateFrameCounts()
                if (frameCounts != null) {
                    (masterKeyUri as WeakHashMap<Activity, io.sentry.android.core.c_2>)[activity] = frameCounts
                }
            }
        }
    }

    /**
     * Both this instance and the shared KeystoreKeysetManager.LOCK are held, so concurrent builds
     * cannot both find no keyset and each generate one. With no stored bytes, a master key is
     * obtained only when a URI was set. If that lookup returns null, the new keyset is written
     * unencrypted.
     */
    @Synchronized
    fun build(): KeystoreKeysetManager {
        if (preferenceFileName as String? == null) {
            throw IllegalArgumentException("keysetName cannot be null")
        }
        val manager: KeystoreKeysetManager
        synchronized(KeystoreKeysetManager.LOCK) {
            val bytes = readKeysetBytes(lock as Context, preferenceFileName as String?, legacyAssociatedData as String?)
            if (bytes == null) {
                // Only with a master key URI is the stored keyset treated as encrypted. Otherwise
                // it is parsed as plaintext.
                if (masterKeyUri as String? != null) {
                    hidden = readOrGenerateMasterKey()
                }
                gson = generateAndWriteKeyset()
            } else if (masterKeyUri as String? != null) {
                gson = readKeysetWithMasterKey(bytes)
            } else {
                gson = readUnencryptedKeyset(bytes)
            }
            manager = KeystoreKeysetManager(this)
        }
        return manager
    }

    /**
     * Only the first metrics array is read. Example: durations {10: 50, 20: 5, 800: 1} give total
     * 56, slow 5 and frozen 1. A duration of exactly 16 counts as neither slow nor frozen, and
     * exactly 700 counts as slow.
     */
    fun calculateFrameCounts(): io.sentry.android.core.c_2? {
        if (!isFrameMetricsAggregatorAvailable() || !((gson as LazyEvaluator<*>).value as Boolean)) {
            return null
        }
        val metrics = ((preferenceFileName as LazyEvaluator<*>).value as FrameMetricsAggregator).a.b as Array<SparseIntArray?>
        var total = 0
        var slow = 0
        var frozen = 0
        val durations = if (metrics.isNotEmpty()) metrics[0] else null
        if (durations != null) {
            for (index in 0 until durations.size()) {
                val duration = durations.keyAt(index)
                val count = durations.valueAt(index)
                total += count
                // durations above 700 ms count as frozen, above 16 ms as slow
                if (duration > 700) {
                    frozen += count
                } else if (duration > 16) {
                    slow += count
                }
            }
        }
        return io.sentry.android.core.c_2(total, slow, frozen)
    }

    /** Runs and forgets the commit registered for [key]; returns null when nothing was registered. */
    suspend fun commitAndRemove(key: Any): Boolean? {
        // Removing the entry under the lock before running it means two concurrent calls for the
        // same key cannot both run the commit: the second gets null. The key stays in the hidden
        // set until the commit finishes.
        val commit = synchronized(lock!!) {
            (legacyAssociatedData as LinkedHashMap<Any, suspend () -> Boolean>).remove(key)
        } ?: return null
        var result = false
        try {
            // NonCancellable lets the commit run to completion even if the caller is cancelled.
            // Any exception leaves the result false, and the key is still dropped from the hidden
            // set below.
            result = withContext(NonCancellable) { commit() }
        } catch (e: Exception) {
            // a failed commit counts as not committed
        }
        // The listener runs inside the lock, so callers see hidden-set notifications in the same
        // order as the updates.
        synchronized(lock!!) {
            val onHiddenChanged = preferenceFileName as (Set<Any>) -> Unit
            val next = (hidden as MutableStateFlow<Set<Any>>).updateAndGet { it - key }
            onHiddenChanged(next)
        }
        return result
    }

    override suspend fun delete(id: String, userId: String) {
        RoomCalls.execute(preferenceFileName as AppDatabase_Impl, DeleteClipTask(id, userId, 0, this))
    }

    override suspend fun deleteAll() {
        RoomCalls.execute(preferenceFileName as AppDatabase_Impl, DeleteAllClipsTask(this, 2))
    }

    override suspend fun deleteForOwner(userId: String) {
        RoomCalls.execute(preferenceFileName as AppDatabase_Impl, DaoTask(12, this, userId))
    }

    suspend fun commitAll() {
        // The keys are copied under the lock and committed outside it, because commits suspend.
        // Keys registered after the copy are not committed. Keys unregistered meanwhile return
        // null.
        val keys = synchronized(lock!!) {
            (legacyAssociatedData as LinkedHashMap<Any, *>).keys.toList()
        }
        for (key in keys) {
            commitAndRemove(key)
        }
    }

    /**
     * A key that is already registered is ignored entirely. The first commit is kept, and there is
     * no listener call and no channel send.
     */
    fun register(key: Any, commit: suspend () -> Boolean) {
        synchronized(lock!!) {
            val commits = legacyAssociatedData as LinkedHashMap<Any, suspend () -> Boolean>
            if (commits.containsKey(key)) {
                return
            }
            commits[key] = commit
        }
        synchronized(lock!!) {
            val onHiddenChanged = preferenceFileName as (Set<Any>) -> Unit
            val next = (hidden as MutableStateFlow<Set<Any>>).updateAndGet { it + key }
            onHiddenChanged(next)
        }
        (masterKeyUri as Channel<Any>).trySend(key)
    }

    /**
     * Two independent P-256 key pairs are created, with a fresh reset id on every call. Calling
     * twice gives two unrelated key sets.
     */
    fun generateLocalKeySet(): ContactClipboardLocalKeySet {
        val audienceGenerator = KeyPairGenerator.getInstance("EC")
        audienceGenerator.initialize(ECGenParameterSpec("secp256r1"))
        val audienceKeyPair = audienceGenerator.generateKeyPair()
        val processGenerator = KeyPairGenerator.getInstance("EC")
        processGenerator.initialize(ECGenParameterSpec("secp256r1"))
        val processKeyPair = processGenerator.generateKeyPair()
        val scope = preferenceFileName as String?
        val participantId = legacyAssociatedData as String?
        val resetId = UUID.randomUUID().toString()
        val publicKeySet = ContactClipboardPublicKeySet.create(scope!!, participantId!!, resetId, audienceKeyPair, processKeyPair)
        return ContactClipboardLocalKeySet(publicKeySet, audienceKeyPair.private.encoded, processKeyPair.private.encoded)
    }

    /**
     * Favourites come first. Then clips are ordered by last use, falling back to creation time for
     * clips never used.
     */
    override suspend fun getAll(userId: String): List<SavedClip> {
        val query = androidx.room.e0.i(
            1,
            "SELECT * FROM saved_clips WHERE userId = ? ORDER BY isFavorite DESC, COALESCE(lastUsedAtUtc, createdAtUtc) DESC",
        )
        query.m(1, userId)
        val signal = CancellationSignal()
        return RoomCalls.query(preferenceFileName as AppDatabase_Impl, signal, ClipQueryTask(this, query, 0))
    }

    override suspend fun getById(id: String, userId: String): SavedClip? {
        val query = androidx.room.e0.i(2, "SELECT * FROM saved_clips WHERE id = ? AND userId = ?")
        query.m(1, id)
        query.m(2, userId)
        val signal = CancellationSignal()
        return RoomCalls.query(preferenceFileName as AppDatabase_Impl, signal, ClipQueryTask(this, query, 1))
    }

    /**
     * Adds one key from the template, then makes that key primary. The key must be ENABLED, and an
     * id not found in the keyset throws.
     */
    fun generateAndWriteKeyset(): KeysetContainer {
        if (pendingCommitKeys as KeyTemplateSpec? == null) {
            throw GeneralSecurityException("cannot read or generate keyset")
        }
        val manager = KeysetContainer(KeysetData.newBuilder(), 3)
        val template = pendingCommitKeys as KeyTemplateSpec
        synchronized(manager) {
            manager.addTemplate(template.template)
        }
        val keyId = KeysetUtil.keysetInfo(manager.handle().keyset as KeysetData).keyInfo().keyId()
        synchronized(manager) {
            var index = 0
            while (true) {
                if (index >= ((manager.builder as KeysetDataBuilder).c as KeysetData).keyCount()) {
                    throw GeneralSecurityException("key not found: $keyId")
                }
                val key = ((manager.builder as KeysetDataBuilder).c as KeysetData).keyAt(index)
                if (key.keyId() == keyId) {
                    if (key.status() != KeyStatus.ENABLED) {
                        throw GeneralSecurityException("cannot set key as primary because it's not enabled: $keyId")
                    }
                    val builder = manager.builder as KeysetDataBuilder
                    builder.e()
                    KeysetData.setPrimaryKeyId(builder.c as KeysetData, keyId)
                    break
                }
                index++
            }
        }
        val context = lock as Context
        val keysetName = preferenceFileName as String?
        val fileName = legacyAssociatedData as String?
        if (keysetName == null) {
            throw IllegalArgumentException("keysetName cannot be null")
        }
        val applicationContext = context.applicationContext
        val editor: SharedPreferences.Editor = if (fileName == null) {
            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
        } else {
            applicationContext.getSharedPreferences(fileName, 0).edit()
        }
        if (hidden as MasterKeyAead? != null) {
            val handle = manager.handle()
            val masterKey = hidden as MasterKeyAead
            // The associated data is empty here. Reads must use the same empty value.
            val associatedData = ByteArray(0)
            val keyset = handle.keyset as KeysetData
            val encrypted = masterKey.encrypt(keyset.e(), associatedData)
            try {
                // the encrypted keyset must decrypt back to the same keyset before it is stored
                if (KeysetData.parseBytes(masterKey.decrypt(encrypted, associatedData), ExtensionRegistryLite.getEmptyRegistry()) != keyset) {
                    throw GeneralSecurityException("cannot encrypt keyset")
                }
            } catch (e: InvalidProtocolBufferException) {
                throw GeneralSecurityException("invalid keyset, corrupted key material")
            }
            val encryptedBuilder = EncryptedKeysetData.newBuilder()
            val ciphertext = com.google.crypto.tink.shaded.protobuf.j_2.c(encrypted, 0, encrypted.size)
            encryptedBuilder.e()
            EncryptedKeysetData.setEncryptedKeyset(encryptedBuilder.c as EncryptedKeysetData, ciphertext)
            val keysetInfo = KeysetUtil.keysetInfo(keyset)
            encryptedBuilder.e()
            EncryptedKeysetData.setKeysetInfo(encryptedBuilder.c as EncryptedKeysetData, keysetInfo)
            // commit() writes synchronously and returns false on failure, which becomes an
            // IOException instead of a lost keyset.
            if (!editor.putString(keysetName, io.sentry.config.a_2.s((encryptedBuilder.b() as EncryptedKeysetData).e())).commit()) {
                throw IOException("Failed to write to SharedPreferences")
            }
        } else if (!editor.putString(keysetName, io.sentry.config.a_2.s((manager.handle().keyset as KeysetData).e())).commit()) {
            throw IOException("Failed to write to SharedPreferences")
        }
        return manager
    }

    /**
     * This is a snapshot and can change as soon as the lock is released.
     */
    fun pendingCount(): Int = synchronized(lock!!) { (legacyAssociatedData as LinkedHashMap<Any, *>).size }

    /**
     * Only the same key set in a Ready state, or an empty record, succeeds. A different key, a
     * legacy alias, a prepared repair or any exception yields Unavailable. Retained key sets are
     * kept as they are.
     */
    fun ensureKey(localKeySet: ContactClipboardLocalKeySet): ContactKeyCustodyLoadResult {
        return try {
            validateKeySet(localKeySet, requireCurrent = true)
            val record = loadRecord() ?: return unavailable()
            val status = statusOf(record)
            val state = status.status
            if (state == CustodyState.Ready) {
                val active = status.keySet!!
                if (MessageDigest.isEqual(active.publicKeySet.hash(), localKeySet.publicKeySet.hash())) {
                    return status
                }
            }
            if (state != CustodyState.Missing) {
                return unavailable()
            }
            writeRecord(record.copy(active = localKeySet))
        } catch (e: Exception) {
            unavailable()
        }
    }

    /**
     * Unlike ensureKey, this overwrites a Ready, LegacyAlias or RepairPrepared record and discards
     * any pending repair.
     */
    fun replaceKey(localKeySet: ContactClipboardLocalKeySet): ContactKeyCustodyLoadResult {
        return try {
            validateKeySet(localKeySet, requireCurrent = true)
            val record = loadRecord() ?: return unavailable()
            val status = statusOf(record)
            val state = status.status
            if (state == CustodyState.Ready) {
                val active = status.keySet!!
                if (MessageDigest.isEqual(active.publicKeySet.hash(), localKeySet.publicKeySet.hash())) {
                    return status
                }
            }
            if (state == CustodyState.Unavailable) {
                return unavailable()
            }
            val localHash = localKeySet.publicKeySet.hash()
            val retained = ArrayList<ContactClipboardLocalKeySet>()
            val seen = ArrayList<ByteArray>()
            // Retained entries come first, then the previous active one. The new key and duplicate
            // hashes are dropped. Example: with retained [A, B, A], active C and new B, the result
            // is [A, C].
            for (candidate in record.retained + listOfNotNull(record.active)) {
                val hash = candidate.publicKeySet.hash()
                if (!MessageDigest.isEqual(hash, localHash) && seen.none { MessageDigest.isEqual(it, hash) }) {
                    seen += hash
                    retained += candidate
                }
            }
            writeRecord(record.copy(active = localKeySet, retained = retained, pending = null, repair = null))
        } catch (e: Exception) {
            unavailable()
        }
    }

    fun isFrameMetricsAggregatorAvailable(): Boolean {
        val options = legacyAssociatedData as SentryAndroidOptions
        return ((gson as LazyEvaluator<*>).value as Boolean) && options.isEnableFramesTracking && !options.isEnablePerformanceV2
    }

    /**
     * Only 32-byte hashes are looked up. Retained key sets are searched before the active one, and
     * the first match wins.
     */
    fun findByHash(hash: ByteArray): ContactKeyCustodyLoadResult {
        if (hash.size != 32) return unavailable()
        val record = loadRecord() ?: return unavailable()
        val keySet = (record.retained + listOfNotNull(record.active)).firstOrNull { MessageDigest.isEqual(it.publicKeySet.hash(), hash) } ?: return ContactKeyCustodyLoadResult(CustodyState.Missing, null, null)
        // The state is recomputed from relay availability rather than taken from the record.
        return ContactKeyCustodyLoadResult(RelaySupport.checkRelayAvailability(preferenceFileName as String, legacyAssociatedData as String, keySet.publicKeySet.relayDomain, keySet.publicKeySet.participantId), keySet, null)
    }

    override suspend fun markUsed(id: String, userId: String, lastUsedAtUtc: String) {
        RoomCalls.execute(preferenceFileName as AppDatabase_Impl, MarkUsedTask(lastUsedAtUtc, id, userId, 2, this))
    }

    fun pendingKeys(): List<Any> = synchronized(lock!!) { (legacyAssociatedData as LinkedHashMap<Any, *>).keys.toList() }

    /**
     * Requires a non-negative directory revision and a positive grant epoch. The active key set is
     * left in place, and only a pending one is added.
     */
    fun requestRepair(directoryRevision: Long, grantEpoch: Long, publishExistingRekey: Boolean): ContactKeyCustodyLoadResult {
        if (directoryRevision >= 0L && grantEpoch > 0L) {
            val record = loadRecord() ?: return unavailable()
            val repair = record.repair
            // A repeat request with identical parameters returns the current status without
            // generating a new key. Any mismatch while a repair is pending yields Unavailable.
            if (repair != null) {
                return if (repair.expectedDirectoryRevision == directoryRevision && repair.expectedGrantEpoch == grantEpoch && repair.publishExistingRekey == publishExistingRekey) statusOf(record) else unavailable()
            }
            val state = statusOf(record).status
            // A repair starts from a LegacyAlias record, or from a Ready record only when an
            // existing rekey is to be published.
            if (state != CustodyState.LegacyAlias && (state != CustodyState.Ready || !publishExistingRekey)) {
                return unavailable()
            }
            val pending = generateLocalKeySet()
            val resetId = UUID.randomUUID().toString()
            return writeRecord(record.copy(pending = pending, repair = ContactKeyRepairIntent(resetId, directoryRevision, grantEpoch, publishExistingRekey)))
        }
        return unavailable()
    }

    /**
     * A pending key set takes precedence, so the status reads RepairPrepared even while an active
     * one exists. With neither set, the status is Missing.
     */
    fun statusOf(record: ContactClipboardCustodyRecord): ContactKeyCustodyLoadResult = record.pending?.let { ContactKeyCustodyLoadResult(CustodyState.RepairPrepared, it, record.repair) } ?: record.active?.let { ContactKeyCustodyLoadResult(RelaySupport.checkRelayAvailability(preferenceFileName as String, legacyAssociatedData as String, it.publicKeySet.relayDomain, it.publicKeySet.participantId), it, null) } ?: ContactKeyCustodyLoadResult(CustodyState.Missing, null, null)

    /**
     * If the Keystore key cannot be loaded, or decryption fails, the bytes are retried as a
     * plaintext keyset. If that parse also fails, the original exception is rethrown rather than
     * the parse error.
     */
    fun readKeysetWithMasterKey(bytes: ByteArray): KeysetContainer {
        try {
            hidden = KeystoreClient().getAead(masterKeyUri as String?)
        } catch (e: Exception) {
            if (e !is GeneralSecurityException && e !is ProviderException) throw e
            try {
                val manager = readUnencryptedKeyset(bytes)
                Log.w("a", "cannot use Android Keystore, it'll be disabled", e)
                return manager
            } catch (ignored: IOException) {
                throw e
            }
        }
        try {
            val handle = KeysetHolder.readEncrypted(KeysetContainer(ByteArrayInputStream(bytes), 1), hidden as MasterKeyAead?)
            return KeysetContainer((handle.keyset as KeysetData).v() as KeysetDataBuilder, 3)
        } catch (e: Exception) {
            if (e !is IOException && e !is GeneralSecurityException) throw e
            try {
                return readUnencryptedKeyset(bytes)
            } catch (ignored: IOException) {
                throw e
            }
        }
    }

    override suspend fun setFavorite(id: String, userId: String, isFavorite: Boolean) {
        RoomCalls.execute(preferenceFileName as AppDatabase_Impl, FavoriteTask(this, isFavorite, id, userId))
    }

    /**
     * A null return disables encryption. This happens only when the key cannot be created, or when
     * it was just created and is still unusable. A key that already existed but is unusable throws
     * instead, so callers never silently drop it.
     */
    fun readOrGenerateMasterKey(): MasterKeyAead? {
        val client = KeystoreClient()
        val generated: Boolean
        try {
            generated = KeystoreClient.generateKeyIfMissing(masterKeyUri as String?)
        } catch (e: Exception) {
            if (e !is GeneralSecurityException && e !is ProviderException) throw e
            Log.w("a", "cannot use Android Keystore, it'll be disabled", e)
            return null
        }
        try {
            return client.getAead(masterKeyUri as String?)
        } catch (e: Exception) {
            if (e !is GeneralSecurityException && e !is ProviderException) throw e
            if (!generated) {
                throw KeyStoreException(androidx.compose.foundation.text.modifiers.e_2.D("the master key ", masterKeyUri as String?, " exists but is unusable"), e)
            }
            Log.w("a", "cannot use Android Keystore, it'll be disabled", e)
            return null
        }
    }

    /**
     * Any failed check or exception yields null, and callers turn that into Unavailable.
     */
    fun loadRecord(): ContactClipboardCustodyRecord? {
        val scope = preferenceFileName as String?
        return try {
            require(scope!!.requireValidPreferenceName() == scope)
            (legacyAssociatedData as String).keysetAliasAssociatedData()
            val recordJson = (lock as () -> String?)()
            val record: ContactClipboardCustodyRecord
            if (recordJson != null) {
                val root = JsonParser.parseString(recordJson).asJsonObject
                // The exact key set rejects both unknown and missing fields.
                require(root.keySet() == setOf("version", "active", "retained", "pending", "repair"))
                require(
                    root.get("version").isJsonPrimitive &&
                        root.getAsJsonPrimitive("version").isNumber &&
                        root.get("version").asString == "3"
                )
                require(root.get("retained").isJsonArray)
                val parsed = (gson as Gson).fromJson(root, ContactClipboardCustodyRecord::class.java)
                require(parsed != null)
                record = parsed
            } else {
                // no stored record yet: migrate from the older key set state
                val snapshot = (hidden as () -> ContactKeyCustodyLoadResult)()
                val localKeySets = (pendingCommitKeys as () -> List<ContactClipboardLocalKeySet>)()
                val keySet = snapshot.keySet
                record = when (snapshot.status) {
                    CustodyState.Missing -> ContactClipboardCustodyRecord()
                    CustodyState.Ready, CustodyState.LegacyAlias -> {
                        requireNotNull(keySet)
                        // The active key set is removed from the retained list by hash, so it is
                        // not held twice.
                        ContactClipboardCustodyRecord(active = keySet, retained = localKeySets.filterNot { MessageDigest.isEqual(it.publicKeySet.hash(), keySet.publicKeySet.hash()) })
                    }
                    CustodyState.RepairPrepared -> {
                        requireNotNull(keySet)
                        val repair = requireNotNull(snapshot.repair)
                        // A prepared repair migrates with no active key set. Its key set becomes
                        // pending.
                        ContactClipboardCustodyRecord(retained = localKeySets, pending = keySet, repair = repair)
                    }
                    // Unavailable has no record to migrate, so loading fails.
                    CustodyState.Unavailable -> return null
                }
            }
            require(record.version == 3)
            // A stored record must hold an active or pending key set. Only a freshly migrated
            // record may be empty.
            require(recordJson == null || record.active != null || record.pending != null)
            record.active?.let { validateKeySet(it, requireCurrent = false) }
            record.retained.forEach { validateKeySet(it, requireCurrent = false) }
            // pending and repair are set together or not at all. statusOf relies on this when it
            // pairs them.
            require((record.pending == null) == (record.repair == null))
            record.pending?.let { validateKeySet(it, requireCurrent = true) }
            record.repair?.let {
                require(!(it.resetId.isBlank() || it.expectedDirectoryRevision < 0L || it.expectedGrantEpoch <= 0L))
            }
            record
        } catch (e: Exception) {
            null
        }
    }

    override suspend fun upsert(clip: SavedClip) {
        RoomCalls.execute(preferenceFileName as AppDatabase_Impl, DaoTask(13, this, clip))
    }

    /**
     * On the main thread the runnable runs at once; otherwise it is posted. Failures are never
     * rethrown and are logged only when a tag is given.
     */
    fun runSafelyOnUiThread(runnable: Runnable, tag: String?) {
        try {
            if (io.sentry.android.core.internal.util.f_2.a.c()) {
                runnable.run()
                return
            }
            val mainHandler = hidden as io.sentry.android.core.n0_2
            (mainHandler.a as Handler).post(Runnable {
                try {
                    runnable.run()
                } catch (e: Throwable) {
                    if (tag != null) {
                        (legacyAssociatedData as SentryAndroidOptions).logger.log(SentryLevel.WARNING, "Failed to execute $tag")
                    }
                }
            })
        } catch (e: Throwable) {
            if (tag != null) {
                (legacyAssociatedData as SentryAndroidOptions).logger.log(SentryLevel.WARNING, "Failed to execute $tag")
            }
        }
    }

    /**
     * The record is reloaded after the write, so the returned status is what loadRecord accepts. A
     * write that passes but does not validate back yields Unavailable.
     */
    fun writeRecord(record: ContactClipboardCustodyRecord): ContactKeyCustodyLoadResult {
        return try {
            val json = (gson as Gson).toJson(record)
            val commitRecord = masterKeyUri as (String) -> Boolean
            if (!commitRecord(json)) {
                unavailable()
            } else {
                val reloaded = loadRecord()
                if (reloaded != null) statusOf(reloaded) else unavailable()
            }
        } catch (e: Exception) {
            unavailable()
        }
    }

    /**
     * Drops the commit without running it. An unknown key changes nothing and calls no listener.
     */
    fun unregister(key: Any) {
        val commit = synchronized(lock!!) {
            (legacyAssociatedData as LinkedHashMap<Any, suspend () -> Boolean>).remove(key)
        } ?: return
        synchronized(lock!!) {
            val onHiddenChanged = preferenceFileName as (Set<Any>) -> Unit
            val next = (hidden as MutableStateFlow<Set<Any>>).updateAndGet { it - key }
            onHiddenChanged(next)
        }
    }

    /**
     * The participant must match this store. Legacy aliases pass only when a current key set is
     * not required, so they can be retained but never made active or pending. Any other state
     * throws.
     */
    fun validateKeySet(localKeySet: ContactClipboardLocalKeySet, requireCurrent: Boolean) {
        val scope = preferenceFileName as String?
        val participantId = legacyAssociatedData as String?
        require(localKeySet.publicKeySet.participantId == participantId)
        when (RelaySupport.checkRelayAvailability(scope!!, participantId!!, localKeySet.publicKeySet.relayDomain, localKeySet.publicKeySet.participantId)) {
            CustodyState.Ready -> localKeySet.publicKeySet.validate()
            CustodyState.LegacyAlias -> {
                require(!requireCurrent)
                localKeySet.publicKeySet.validateRetainedLegacyForRepair(scope, participantId)
            }
            else -> error("Invalid custody scope")
        }
        // The private key binding is checked in every accepted state.
        localKeySet.validatePrivateKeyBinding()
    }

    companion object {
        @JvmStatic
        fun readKeysetBytes(context: Context, keysetName: String?, fileName: String?): ByteArray? {
            if (keysetName == null) {
                throw IllegalArgumentException("keysetName cannot be null")
            }
            val applicationContext = context.applicationContext
            val preferences = if (fileName == null) {
                PreferenceManager.getDefaultSharedPreferences(applicationContext)
            } else {
                applicationContext.getSharedPreferences(fileName, 0)
            }
            try {
                // A missing preference returns null, which build takes as the signal to generate a
                // new keyset.
                val string = preferences.getString(keysetName, null) ?: return null
                return io.sentry.config.a_2.m(string)
            } catch (e: ClassCastException) {
                throw CharConversionException(androidx.compose.foundation.text.modifiers.e_2.D("can't read keyset; the pref value ", keysetName, " is not a valid hex string"))
            } catch (e: IllegalArgumentException) {
                throw CharConversionException(androidx.compose.foundation.text.modifiers.e_2.D("can't read keyset; the pref value ", keysetName, " is not a valid hex string"))
            }
        }

        @JvmStatic
        fun readUnencryptedKeyset(bytes: ByteArray): KeysetContainer {
            // The stream is closed even when parsing throws.
            val stream = ByteArrayInputStream(bytes)
            val keyset = try {
                KeysetData.parseStream(stream, ExtensionRegistryLite.getEmptyRegistry())
            } finally {
                stream.close()
            }
            val handle = KeysetHolder.fromKeyset(keyset)
            return KeysetContainer((handle.keyset as KeysetData).v() as KeysetDataBuilder, 3)
        }

        @JvmStatic
        fun unavailable(): ContactKeyCustodyLoadResult = ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
    }
}
