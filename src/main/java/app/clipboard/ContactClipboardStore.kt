/*
 * Holds two separate jobs in one class whose seven untyped fields get their meaning from the
 * constructor that ran. In the commit role, a lock guards a map of pending suspend commits keyed
 * by any object. A hidden-key state flow mirrors that map for a listener, and each new key is also
 * sent on a channel. In the custody role, one JSON record holds a participant's active, retained
 * and pending key sets for one relay. Mutations load and validate that record, decide from its
 * status, then hand it to writeRecord, which commits and re-reads it. Each method reads its fields
 * by casting, so calling a method meant for the other role fails with a ClassCastException or a
 * null assertion.
 */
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
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.util.AutoClosableReentrantLock
import io.sentry.util.LazyEvaluator
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.withContext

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
class ContactClipboardStore {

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
     * Commit role: the map and the hidden set change together under one lock. The channel is
     * unlimited, so register's trySend is never refused for lack of capacity. Exposed through
     * receiveAsFlow, each key goes to only one collector.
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


    /**
     * Custody store of one relay and participant: read gives the stored record JSON, commit writes
     * it, previous and previousRetained give the older key set state a missing record migrates from.
     */
    constructor(
        relay: String,
        participant: String,
        read: () -> String?,
        commit: (String?) -> Boolean,
        previous: () -> ContactKeyCustodyLoadResult,
        previousRetained: () -> List<ContactClipboardLocalKeySet>,
    ) {
        // Custody role: read sits in lock, commit in masterKeyUri, and the two older-state readers
        // in hidden and pendingCommitKeys. Relay and participant are the strings every key set is
        // validated against.
        lock = read
        preferenceFileName = relay
        legacyAssociatedData = participant
        masterKeyUri = commit
        hidden = previous
        pendingCommitKeys = previousRetained
        gson = Gson()
        // The record is read back with all five keys present, so nulls are written too.
        gson = com.google.gson.GsonBuilder().serializeNulls().create()
    }

    /** Runs and forgets the commit registered for [key]; returns null when nothing was registered. */
    suspend fun commitAndRemove(key: Any): Boolean? {
        // Taking the commit out under the lock means it runs at most once, even when two callers
        // race on one key. The commit itself then runs outside the lock.
        val commit = synchronized(lock!!) {
            (legacyAssociatedData as LinkedHashMap<Any, suspend () -> Boolean>).remove(key)
        } ?: return null
        var result = false
        try {
            // NonCancellable lets the commit finish even if the caller's coroutine is cancelled. A
            // thrown exception leaves result false.
            result = withContext(NonCancellable) { commit() }
        } catch (e: Exception) {
            // a failed commit counts as not committed
        }
        // The key leaves the hidden set whether the commit succeeded or not, so a false result is
        // reported but never retried.
        synchronized(lock!!) {
            val onHiddenChanged = preferenceFileName as (Set<Any>) -> Unit
            val next = (hidden as MutableStateFlow<Set<Any>>).updateAndGet { it - key }
            onHiddenChanged(next)
        }
        return result
    }

    suspend fun commitAll() {
        // The keys are copied under the lock and then run in insertion order. A key removed in the
        // meantime makes commitAndRemove return null, and keys registered afterwards are left for
        // a later call.
        val keys = synchronized(lock!!) {
            (legacyAssociatedData as LinkedHashMap<Any, *>).keys.toList()
        }
        for (key in keys) {
            commitAndRemove(key)
        }
    }

    fun register(key: Any, commit: suspend () -> Boolean) {
        synchronized(lock!!) {
            val commits = legacyAssociatedData as LinkedHashMap<Any, suspend () -> Boolean>
            // A duplicate key keeps the first commit, leaves the hidden set unchanged and sends
            // nothing on the channel.
            if (commits.containsKey(key)) {
                return
            }
            commits[key] = commit
            val onHiddenChanged = preferenceFileName as (Set<Any>) -> Unit
            // The listener is called while the lock is held, so it sees the sets in the same order
            // as the state flow.
            val next = (hidden as MutableStateFlow<Set<Any>>).updateAndGet { it + key }
            onHiddenChanged(next)
        }
        (masterKeyUri as Channel<Any>).trySend(key)
    }

    /**
     * Builds two independent P-256 key pairs and binds them to this store's relay and participant,
     * with a fresh reset id on each call. The private keys are kept in their encoded form next to
     * the public key set.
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

    fun pendingCount(): Int = synchronized(lock!!) { (legacyAssociatedData as LinkedHashMap<Any, *>).size }

    /**
     * Only two cases are accepted. A Ready record whose active hash equals the given set's hash is
     * returned unchanged, and a Missing record stores the given set as active. Every other case,
     * including Ready with a different key, gives Unavailable without writing.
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
            // A Missing status means pending is null, so only active changes here and retained is
            // kept.
            writeRecord(record.copy(active = localKeySet))
        } catch (e: Exception) {
            unavailable()
        }
    }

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
            // Unlike ensureKey, any readable state other than Unavailable is overwritten,
            // including a prepared repair.
            if (state == CustodyState.Unavailable) {
                return unavailable()
            }
            val localHash = localKeySet.publicKeySet.hash()
            val retained = ArrayList<ContactClipboardLocalKeySet>()
            val seen = ArrayList<ByteArray>()
            // Old retained sets come first and the old active set is appended, with duplicates and
            // the new key removed. Example: retained [A, B], active A, new C gives retained [A,
            // B]. With new B, the result is [A].
            for (candidate in record.retained + listOfNotNull(record.active)) {
                val hash = candidate.publicKeySet.hash()
                if (!MessageDigest.isEqual(hash, localHash) && seen.none { MessageDigest.isEqual(it, hash) }) {
                    seen += hash
                    retained += candidate
                }
            }
            // Making the new set active also drops any pending repair key set and intent.
            writeRecord(record.copy(active = localKeySet, retained = retained, pending = null, repair = null))
        } catch (e: Exception) {
            unavailable()
        }
    }

    fun findByHash(hash: ByteArray): ContactKeyCustodyLoadResult {
        // Only 32-byte hashes are looked up. Anything else gives Unavailable without reading the
        // record.
        if (hash.size != 32) return unavailable()
        val record = loadRecord() ?: return unavailable()
        // Retained sets are searched before the active one and the first match wins. No match
        // gives Missing, not Unavailable.
        val keySet = (record.retained + listOfNotNull(record.active)).firstOrNull { MessageDigest.isEqual(it.publicKeySet.hash(), hash) } ?: return ContactKeyCustodyLoadResult(CustodyState.Missing, null, null)
        // The status is recomputed for the found set against this store's relay and participant,
        // so an old retained set may come back as LegacyAlias.
        return ContactKeyCustodyLoadResult(CustodyState.checkRelayAvailability(preferenceFileName as String, legacyAssociatedData as String, keySet.publicKeySet.relayDomain, keySet.publicKeySet.participantId), keySet, null)
    }

    fun pendingKeys(): List<Any> = synchronized(lock!!) { (legacyAssociatedData as LinkedHashMap<Any, *>).keys.toList() }

    fun requestRepair(directoryRevision: Long, grantEpoch: Long, publishExistingRekey: Boolean): ContactKeyCustodyLoadResult {
        // These are the same bounds loadRecord enforces on a stored repair intent: revision at
        // least 0 and grant epoch above 0.
        if (directoryRevision >= 0L && grantEpoch > 0L) {
            val record = loadRecord() ?: return unavailable()
            val repair = record.repair
            if (repair != null) {
                // A repeat request with the same three values returns the existing RepairPrepared
                // status. A request that differs in any value is refused and never overwrites the
                // intent.
                return if (repair.expectedDirectoryRevision == directoryRevision && repair.expectedGrantEpoch == grantEpoch && repair.publishExistingRekey == publishExistingRekey) statusOf(record) else unavailable()
            }
            val state = statusOf(record).status
            // A repair may start only from LegacyAlias, or from Ready when publishExistingRekey is
            // true. For example, Ready with false gives Unavailable, and so do Missing and
            // Mismatch.
            if (state != CustodyState.LegacyAlias && (state != CustodyState.Ready || !publishExistingRekey)) {
                return unavailable()
            }
            // The fresh key set becomes pending while the active set stays in place. The intent's
            // reset id is a separate UUID from the one inside the new public key set.
            val pending = generateLocalKeySet()
            val resetId = UUID.randomUUID().toString()
            return writeRecord(record.copy(pending = pending, repair = ContactKeyRepairIntent(resetId, directoryRevision, grantEpoch, publishExistingRekey)))
        }
        return unavailable()
    }

    /**
     * Replaces the active key set with a fresh one when rotation is forced; the record keeps no key
     * age, so without force the current status is returned unchanged.
     */
    fun rotateIfDue(nowMillis: Long, maxAgeMillis: Long, force: Boolean): ContactKeyCustodyLoadResult {
        if (nowMillis < 0L || maxAgeMillis <= 0L) return unavailable()
        val record = loadRecord() ?: return unavailable()
        // An unreadable record makes even a forced call return Unavailable. Otherwise replaceKey
        // loads the record again on its own.
        return if (force) replaceKey(generateLocalKeySet()) else statusOf(record)
    }

    /**
     * Pending takes priority over active. A record holding both reports RepairPrepared with the
     * pending set and the repair intent. A record with neither reports Missing.
     */
    internal fun statusOf(record: ContactClipboardCustodyRecord): ContactKeyCustodyLoadResult = record.pending?.let { ContactKeyCustodyLoadResult(CustodyState.RepairPrepared, it, record.repair) } ?: record.active?.let { ContactKeyCustodyLoadResult(CustodyState.checkRelayAvailability(preferenceFileName as String, legacyAssociatedData as String, it.publicKeySet.relayDomain, it.publicKeySet.participantId), it, null) } ?: ContactKeyCustodyLoadResult(CustodyState.Missing, null, null)

    internal fun loadRecord(): ContactClipboardCustodyRecord? {
        val scope = preferenceFileName as String?
        return try {
            // The scope must already be in normalized form. The participant id only has to
            // canonicalize without throwing, and the result is not used.
            require(CryptoHelpers.normalizeOrigin(scope!!) == scope)
            ManualTransferCrypto.canonicalParticipantId(legacyAssociatedData as String)
            val recordJson = (lock as () -> String?)()
            val record: ContactClipboardCustodyRecord
            if (recordJson != null) {
                val root = JsonParser.parseString(recordJson).asJsonObject
                // The stored object must have exactly these five keys, which is why nulls are
                // serialized. A missing or extra key rejects the record.
                require(root.keySet() == setOf("version", "active", "retained", "pending", "repair"))
                // Version must be a JSON number whose text is exactly 3. A quoted "3" or the
                // number 3.0 is rejected.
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
                        // The migrated active set is removed from the retained list by hash, so it
                        // is not kept twice.
                        ContactClipboardCustodyRecord(active = keySet, retained = localKeySets.filterNot { MessageDigest.isEqual(it.publicKeySet.hash(), keySet.publicKeySet.hash()) })
                    }
                    CustodyState.RepairPrepared -> {
                        requireNotNull(keySet)
                        val repair = requireNotNull(snapshot.repair)
                        // A prepared repair from the older state moves its key set into pending,
                        // with no active set.
                        ContactClipboardCustodyRecord(retained = localKeySets, pending = keySet, repair = repair)
                    }
                    // These states cannot be migrated, so loadRecord yields null.
                    CustodyState.Unavailable, CustodyState.Mismatch, CustodyState.CorruptedLocal -> return null
                }
            }
            require(record.version == 3)
            // A stored record must hold an active or pending set. An empty record is allowed only
            // when it was just migrated from a Missing state.
            require(recordJson == null || record.active != null || record.pending != null)
            // Active and retained sets may be legacy aliases, but a pending set must match the
            // current relay.
            record.active?.let { validateKeySet(it, requireCurrent = false) }
            record.retained.forEach { validateKeySet(it, requireCurrent = false) }
            // Pending and repair must be both present or both absent.
            require((record.pending == null) == (record.repair == null))
            record.pending?.let { validateKeySet(it, requireCurrent = true) }
            record.repair?.let {
                require(!(it.resetId.isBlank() || it.expectedDirectoryRevision < 0L || it.expectedGrantEpoch <= 0L))
            }
            record
        } catch (e: Exception) {
            // Any failed check or parse gives null, which the callers turn into Unavailable.
            null
        }
    }

    /**
     * Serializes and commits the record, then reads it back through loadRecord, so the status
     * returned is that of the stored and re-validated record. A refused commit or an unreadable
     * read-back gives Unavailable.
     */
    internal fun writeRecord(record: ContactClipboardCustodyRecord): ContactKeyCustodyLoadResult {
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

    fun unregister(key: Any) {
        // Drops the commit without running it. The map and the hidden set are updated in two
        // separate locked sections, and the hidden set changes only if a commit was registered.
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
     * The set's participant must equal this store's. A Ready scope gets full validation. A
     * LegacyAlias scope is allowed only when requireCurrent is false and gets the legacy repair
     * check. Any other scope throws IllegalStateException. The private keys must then match the
     * public set.
     */
    fun validateKeySet(localKeySet: ContactClipboardLocalKeySet, requireCurrent: Boolean) {
        val scope = preferenceFileName as String?
        val participantId = legacyAssociatedData as String?
        require(localKeySet.publicKeySet.participantId == participantId)
        when (CustodyState.checkRelayAvailability(scope!!, participantId!!, localKeySet.publicKeySet.relayDomain, localKeySet.publicKeySet.participantId)) {
            CustodyState.Ready -> localKeySet.publicKeySet.validate()
            CustodyState.LegacyAlias -> {
                require(!requireCurrent)
                localKeySet.publicKeySet.validateRetainedLegacyForRepair(scope, participantId)
            }
            else -> error("Invalid custody scope")
        }
        localKeySet.validatePrivateKeyBinding()
    }

    /**
     * Every refusal path shares this result: Unavailable, with no key set and no repair intent.
     */
    companion object {
        @JvmStatic
        fun unavailable(): ContactKeyCustodyLoadResult = ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
    }
}
