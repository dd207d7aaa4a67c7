/*
 * Keeps per-contact clipboard key sets in Android shared preferences and coordinates reads,
 * writes, rotation and repair of them. Each public operation looks up the paired relay binding
 * first. Under the process-wide LOCK it then rejects scopes listed in disabledScopes, runs
 * discardRevokedKeys, and builds a ContactClipboardStore whose read and commit lambdas target one
 * digestScope key in the replacement preferences. The older fixed-key preferences are read only
 * through loadLocalKeySet, which the store gets as its previous source, and deleteKeySet clears
 * both stores.
 */
package app.clipboard

import android.content.Context
import android.content.SharedPreferences
import app.clipboard3.DiscardResult
import app.clipboard3.SessionStore
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import java.security.MessageDigest
import java.util.Base64
import kotlin.text.Charsets

/**
 * Every instance shares the companion's LOCK and disabledScopes, so operations on the same process
 * serialize across instances.
 */
class ClipboardKeySetStore(
    context: Context,
    internal val keyRegistry: SessionStore?,
) {
    /**
     * Prefixed to a digestScope to form the disabledScopes entry, so a disabled scope applies only
     * to entries built from this same no-backup directory path.
     */
    internal val importScope = context.applicationContext.noBackupFilesDir.absolutePath
    private val prefsOpener =
        SecureStoreProvider(
            context,
            2,
        )

    private val replacementPrefsOpener =
        SecureStoreProvider(
            context,
            3,
        )

    /**
     * Kotlin lazy caches whatever the dispatcher returns, so a failed Result here is kept and
     * later reads of the older preferences keep failing without reopening.
     */
    @Suppress("UNCHECKED_CAST")
    private val prefsLazy = lazy(TaskDispatcher(prefsOpener, 3) as () -> Result<SharedPreferences>)
    /**
     * Backs openPreferences; as with prefsLazy, the first Result, success or failure, is cached
     * for the instance's lifetime.
     */
    @Suppress("UNCHECKED_CAST")
    private val replacementPrefsLazy =
        lazy(
            TaskDispatcher(
                replacementPrefsOpener,
                4,
            ) as () -> Result<SharedPreferences>,
        )

    /**
     * Makes the pending key set active. For example, retained [A], active B and pending C become
     * active C with retained [A, B]. With no pending set it only reports the current status, and
     * with no readable record it returns the store's unavailable result.
     */
    internal fun promotePending(
        relayDomain: String,
        participantId: String,
    ): ContactKeyCustodyLoadResult {
        // The binding is fetched before LOCK is taken, so the registry call does not run while the
        // lock is held.
        val binding = keyRegistry?.getPairedRelay(relayDomain)

        return synchronized(LOCK) {
            // A disabled scope short-circuits before any preference access or revocation work.
            if ((importScope + digestScope(relayDomain, participantId)) in disabledScopes) {
                return@synchronized ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
            }

            // A failed revocation discard blocks the operation entirely, so no key material is
            // read or changed while revoked keys may remain.
            if (!discardRevokedKeys(
                    relayDomain = relayDomain,
                    participantId = participantId,
                    pair = binding,
                )
            ) {
                return@synchronized ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
            }

            val custodyStore = createCustodyStore(relayDomain, participantId)
            val previous =
                custodyStore.loadRecord()
                    ?: return@synchronized ContactClipboardStore.unavailable()
            val pending =
                previous.pending
                    ?: return@synchronized custodyStore.statusOf(previous)
            // The outgoing active set is appended after the existing retained sets, so retained
            // stays ordered oldest first; a null active adds nothing.
            val retained = previous.retained + listOfNotNull(previous.active)

            custodyStore.writeRecord(
                previous.copy(
                    active = pending,
                    pending = null,
                    // the repair ends with its pending set (loadRecord requires both or neither)
                    repair = null,
                    retained = retained,
                ),
            )
        }
    }

    /**
     * Clears pending and repair while keeping the current active set, and returns nothing. It does
     * nothing if the scope is disabled, the discard fails, the record is unreadable, no pending
     * set exists, or no active set exists.
     */
    internal fun finalizeRotation(
        relayDomain: String,
        participantId: String,
    ) {
        val binding = keyRegistry?.getPairedRelay(relayDomain)

        synchronized(LOCK) {
            if ((importScope + digestScope(relayDomain, participantId)) in disabledScopes) {
                return@synchronized
            }

            if (!discardRevokedKeys(
                    relayDomain = relayDomain,
                    participantId = participantId,
                    pair = binding,
                )
            ) {
                return@synchronized
            }

            val custodyStore = createCustodyStore(relayDomain, participantId)
            val current =
                custodyStore.loadRecord()
                    ?: return@synchronized
            if (current.pending == null) {
                custodyStore.statusOf(current)
                return@synchronized
            }
            // With a pending set but no active one, the record is left untouched.
            val active = current.active ?: return@synchronized

            val promoted =
                current.copy(
                    active = active,
                    pending = null,
                    repair = null,
                )
            custodyStore.writeRecord(promoted)
        }
    }

    /**
     * Returns true when there is no registry or no paired binding, since nothing can be checked.
     * It returns false only when the registry reports DiscardFailed or throws, which runCatching
     * maps to DiscardFailed.
     */
    internal fun discardRevokedKeys(
        relayDomain: String,
        participantId: String,
        pair: Pair<String, String>?,
    ): Boolean {
        val registry = keyRegistry ?: return true
        val relayKeyId = pair?.first ?: return true
        // The pair's first element is passed as the relay key id and the second as the peer key
        // id.
        val peerKeyId = pair.second

        val discarded =
            runCatching {
                registry.errorReporter.discardRevokedDeviceKeys(
                    relayDomain,
                    relayKeyId,
                    peerKeyId,
                    participantId,
                ) {
                    // The registry receives deleteKeySet as its callback, so any removal it
                    // triggers clears both the replacement and the older preferences for this
                    // relay and participant.
                    deleteKeySet(relayDomain, participantId)
                }
            }.getOrDefault(DiscardResult.DiscardFailed)

        if (discarded == DiscardResult.DiscardFailed) {
            // Failures are reported under a fixed event name through reportOnce rather than thrown
            // to the caller.
            SessionStore.reportOnce("android_revoked_device_key_discard_failed", "revoked_device_keys")
        }

        return discarded != DiscardResult.DiscardFailed
    }

    /**
     * Returns false if the replacement preferences cannot be opened or their commit fails.
     * Otherwise it returns true, unless the older preferences are bound to the same participant
     * and relay, in which case it returns that commit's result.
     */
    internal fun deleteKeySet(
        relayDomain: String,
        senderParticipantId: String,
    ): Boolean {
        val prefs = openPreferences().getOrNull() ?: return false
        val prefix = digestScope(relayDomain, senderParticipantId)
        val editor = prefs.edit()
        // Matching is by substring on the digest prefix, so every key built from this relay and
        // participant's digestScope is removed in one commit.
        prefs.all.keys
            .filter { it.contains(prefix) }
            .forEach(editor::remove)
        if (!editor.commit()) {
            return false
        }

        // If the older preferences cannot be opened, the replacement removal above is treated as
        // enough, and true is returned.
        val legacyPrefs = prefsLazy.value.getOrNull() ?: return true
        val boundParticipant = legacyPrefs.getString(KEY_PARTICIPANT_ID, null)
        val boundRelay = legacyPrefs.getString(KEY_RELAY_DOMAIN, null)
        // The stored relay is normalized but relayDomain is compared as given, so a caller passing
        // a non-normalized origin will not match. A normalization exception counts as no match.
        val legacyMatches =
            boundParticipant == senderParticipantId &&
                boundRelay != null &&
                runCatching { CryptoHelpers.normalizeOrigin(boundRelay) }.getOrNull() == relayDomain
        return if (!legacyMatches) {
            true
        } else {
            // All eight fixed keys are removed together, leaving the older store empty, which
            // loadLocalKeySet reads as Missing.
            legacyPrefs.edit().apply {
                listOf(
                    KEY_RELAY_DOMAIN,
                    KEY_PARTICIPANT_ID,
                    KEY_KEY_SET_ID,
                    KEY_RECEIVE_PUBLIC,
                    KEY_SIGNING_PUBLIC,
                    KEY_SELF_SIGNATURE,
                    KEY_RECEIVE_PRIVATE,
                    KEY_SIGNING_PRIVATE,
                ).forEach { remove(it) }
            }.commit()
        }
    }

    internal fun openPreferences(): Result<SharedPreferences> {
        return replacementPrefsLazy.value
    }

    /**
     * Relay and participant come from the key set's own public part, so it is stored under the
     * scope it claims; ensureKey decides the resulting status.
     */
    internal fun storeKeySet(keySet: ContactClipboardLocalKeySet): ContactKeyCustodyLoadResult {
        val relayDomain = keySet.publicKeySet.relayDomain
        val senderParticipantId = keySet.publicKeySet.participantId
        val binding = keyRegistry?.getPairedRelay(relayDomain)

        return synchronized(LOCK) {
            if ((importScope + digestScope(relayDomain, senderParticipantId)) in disabledScopes) {
                return@synchronized ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
            }

            if (!discardRevokedKeys(
                    relayDomain = relayDomain,
                    participantId = senderParticipantId,
                    pair = binding,
                )
            ) {
                return@synchronized ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
            }

            val custodyStore = createCustodyStore(relayDomain, senderParticipantId)
            custodyStore.ensureKey(keySet)
        }
    }

    /**
     * Generates and writes a new active key set only when the current status is Missing. Any other
     * status, including Unavailable, is returned unchanged without writing.
     */
    internal fun recoverKeySet(
        relayDomain: String,
        participantId: String,
    ): ContactKeyCustodyLoadResult {
        val binding = keyRegistry?.getPairedRelay(relayDomain)

        return synchronized(LOCK) {
            if ((importScope + digestScope(relayDomain, participantId)) in disabledScopes) {
                return@synchronized ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
            }

            if (!discardRevokedKeys(
                    relayDomain = relayDomain,
                    participantId = participantId,
                    pair = binding,
                )
            ) {
                return@synchronized ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
            }

            val custodyStore = createCustodyStore(relayDomain, participantId)
            val current =
                custodyStore.loadRecord()
                    ?: return@synchronized ContactClipboardStore.unavailable()
            val status =
                custodyStore.statusOf(current)

            if (status.status != CustodyState.Missing) {
                return@synchronized status
            }

            val replacement =
                custodyStore.generateLocalKeySet()

            // Only active is replaced; pending, repair and retained sets in the record are kept by
            // the copy.
            custodyStore.writeRecord(
                current.copy(active = replacement),
            )
        }
    }

    /**
     * Read-only apart from the revocation discard, which may delete key sets before the status is
     * computed.
     */
    internal fun readKeySetState(
        relayDomain: String,
        participantId: String,
    ): ContactKeyCustodyLoadResult {
        val binding = keyRegistry?.getPairedRelay(relayDomain)

        return synchronized(LOCK) {
            if ((importScope + digestScope(relayDomain, participantId)) in disabledScopes) {
                return@synchronized ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
            }

            if (!discardRevokedKeys(
                    relayDomain = relayDomain,
                    participantId = participantId,
                    pair = binding,
                )
            ) {
                return@synchronized ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
            }

            val custodyStore = createCustodyStore(relayDomain, participantId)
            val current =
                custodyStore.loadRecord()
                    ?: return@synchronized ContactClipboardStore.unavailable()
            custodyStore.statusOf(current)
        }
    }

    /**
     * Reads the older single-binding preferences. If the stored identity belongs to a different
     * relay or participant, or all eight fields are absent, the result is Missing. If only some
     * fields are present, a Base64 decode fails or validation throws, the result is Unavailable.
     */
    internal fun loadLocalKeySet(
        relayDomain: String,
        senderParticipantId: String,
    ): ContactKeyCustodyLoadResult {
        // Reaches prefsLazy directly, outside LOCK; the custody store invokes it from inside its
        // locked callers.
        val prefs = prefsLazy.value.getOrNull() ?: return ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)

        return try {
            val boundRelay = prefs.getString(KEY_RELAY_DOMAIN, null)
            val boundParticipant = prefs.getString(KEY_PARTICIPANT_ID, null)
            if (hasMismatchedBoundIdentity(
                    relayDomain = relayDomain,
                    senderParticipantId = senderParticipantId,
                    boundRelay = boundRelay,
                    boundParticipant = boundParticipant,
                )
            ) {
                return ContactKeyCustodyLoadResult(CustodyState.Missing, null, null)
            }

            val keySetId = prefs.getString(KEY_KEY_SET_ID, null)
            val receivePublic = prefs.getString(KEY_RECEIVE_PUBLIC, null)
            val signingPublic = prefs.getString(KEY_SIGNING_PUBLIC, null)
            val selfSignature = prefs.getString(KEY_SELF_SIGNATURE, null)
            val receivePrivate = prefs.getString(KEY_RECEIVE_PRIVATE, null)
            val signingPrivate = prefs.getString(KEY_SIGNING_PRIVATE, null)
            val absentFields =
                listOf(
                    boundRelay,
                    boundParticipant,
                    keySetId,
                    receivePublic,
                    signingPublic,
                    selfSignature,
                    receivePrivate,
                    signingPrivate,
                ).count { it == null }
            // Eight is the count of fields listed above; only a fully empty store counts as
            // Missing.
            if (absentFields == 8) {
                return ContactKeyCustodyLoadResult(CustodyState.Missing, null, null)
            }
            // boundRelay is absent from this check. When it alone is null, the boundRelay!! below
            // throws, and the catch turns that into Unavailable.
            if (
                boundParticipant == null ||
                keySetId == null ||
                receivePublic == null ||
                signingPublic == null ||
                selfSignature == null ||
                receivePrivate == null ||
                signingPrivate == null
            ) {
                return ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
            }

            // Base64.getDecoder rejects malformed input with IllegalArgumentException, which the
            // catch maps to Unavailable.
            val localKeySet =
                ContactClipboardLocalKeySet(
                    publicKeySet =
                        ContactClipboardPublicKeySet(
                            relayDomain = boundRelay!!,
                            participantId = boundParticipant,
                            keySetId = keySetId,
                            receivePublicKey = Base64.getDecoder().decode(receivePublic),
                            signingPublicKey = Base64.getDecoder().decode(signingPublic),
                            selfSignature = Base64.getDecoder().decode(selfSignature),
                        ),
                    receivePrivatePkcs8 = Base64.getDecoder().decode(receivePrivate),
                    signingPrivatePkcs8 = Base64.getDecoder().decode(signingPrivate),
                )
            val current =
                CustodyState.checkRelayAvailability(
                    requestedRelay = relayDomain,
                    requestedParticipant = senderParticipantId,
                    storedRelay = boundRelay,
                    storedParticipant = boundParticipant,
                )
            // Ordinal 1 takes the full validation, ordinal 2 only the legacy repair check.
            when (current.ordinal) {
                1 -> localKeySet.publicKeySet.validate()
                2 ->
                    localKeySet.publicKeySet.validateRetainedLegacyForRepair(relayDomain, senderParticipantId)
                else -> return ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
            }
            // Runs after the public-set check for both accepted ordinals, so a private key that
            // does not match its public key also ends in the catch.
            localKeySet.validatePrivateKeyBinding()
            // The returned state is the relay availability result itself, not a fixed Active or
            // Missing value.
            ContactKeyCustodyLoadResult(current, localKeySet, null)
        } catch (e: Exception) {
            ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
        }
    }

    /**
     * Builds a fresh store on each call; all persistent state lives in the replacement preferences
     * under this pair's digestScope key.
     */
    internal fun createCustodyStore(
        relayDomain: String,
        senderParticipantId: String,
    ): ContactClipboardStore {
        return ContactClipboardStore(
            relay = relayDomain,
            participant = senderParticipantId,
            read = {
                openPreferences().getOrNull()?.getString(digestScope(relayDomain, senderParticipantId), null)
            },
            commit = { serialized: String? ->
                val prefs = openPreferences().getOrNull()
                prefs != null &&
                    prefs.edit()
                        .putString(digestScope(relayDomain, senderParticipantId), serialized)
                        .commit()
            },
            previous = { loadLocalKeySet(relayDomain, senderParticipantId) },
            previousRetained = { emptyList<ContactClipboardLocalKeySet>() },
        )
    }

    /**
     * Prepares a pending key set that replaces the active one once the relay takes it, bound to
     * the directory revision and grant epoch the relay reported.
     */
    internal fun requestRepair(
        relayDomain: String,
        participantId: String,
        directoryRevision: Long,
        grantEpoch: Long,
        publishExistingRekey: Boolean,
    ): ContactKeyCustodyLoadResult {
        val binding = keyRegistry?.getPairedRelay(relayDomain)

        return synchronized(LOCK) {
            if ((importScope + digestScope(relayDomain, participantId)) in disabledScopes) {
                return@synchronized ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
            }

            if (!discardRevokedKeys(
                    relayDomain = relayDomain,
                    participantId = participantId,
                    pair = binding,
                )
            ) {
                return@synchronized ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
            }

            // The scope and revocation gates are the same as in the other operations; revision,
            // epoch and the rekey flag are passed to the store unchanged.
            createCustodyStore(relayDomain, participantId).requestRepair(directoryRevision, grantEpoch, publishExistingRekey)
        }
    }

    /**
     * Every rotation decision, based on age, maximum age and force, is made inside
     * ContactClipboardStore.rotateIfDue under LOCK.
     */
    internal fun rotateKeySetIfDue(
        relayDomain: String,
        participantId: String,
        nowMillis: Long,
        maxAgeMillis: Long,
        force: Boolean,
    ): ContactKeyCustodyLoadResult {
        val binding = keyRegistry?.getPairedRelay(relayDomain)

        return synchronized(LOCK) {
            if ((importScope + digestScope(relayDomain, participantId)) in disabledScopes) {
                return@synchronized ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
            }

            if (!discardRevokedKeys(
                    relayDomain = relayDomain,
                    participantId = participantId,
                    pair = binding,
                )
            ) {
                return@synchronized ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
            }

            createCustodyStore(relayDomain, participantId).rotateIfDue(nowMillis, maxAgeMillis, force)
        }
    }

    /**
     * Returns false when either stored value is null, leaving loadLocalKeySet's own null checks to
     * judge completeness.
     */
    private fun hasMismatchedBoundIdentity(
        relayDomain: String,
        senderParticipantId: String,
        boundRelay: String?,
        boundParticipant: String?,
    ): Boolean {
        if (boundRelay == null || boundParticipant == null) {
            return false
        }

        // uuidToBytes only checks that the stored participant parses. If it throws, or
        // normalization throws, the result is false, so unparseable data is not treated as a
        // mismatch.
        return runCatching {
            CryptoHelpers.uuidToBytes(boundParticipant)
            CryptoHelpers.normalizeOrigin(boundRelay) != CryptoHelpers.normalizeOrigin(relayDomain) ||
                boundParticipant != senderParticipantId
        }.getOrDefault(false)
    }

    companion object {
        /**
         * Process-wide monitor shared by every instance. All read, write, rotate and repair paths
         * hold it, except loadLocalKeySet and deleteKeySet called directly.
         */
        val LOCK = Any()
        /**
         * Entries are importScope plus a digestScope string. This is a plain mutable set, so it is
         * only consistent when accessed under LOCK, as the operations here do.
         */
        val disabledScopes = mutableSetOf<String>()

        /**
         * Hashes the protocol label, relay and participant joined by '|' with SHA-256. For
         * example, any relay and participant give "replacement." followed by 64 lowercase hex
         * characters and a trailing ".", 77 characters in total.
         */
        internal fun digestScope(
            relayDomain: String,
            senderParticipantId: String,
        ): String {
            val digest =
                MessageDigest.getInstance("SHA-256").digest(
                    "$CLIPBOARD_PROTOCOL|$relayDomain|$senderParticipantId".toByteArray(Charsets.UTF_8),
                )
            // The trailing dot keeps the substring filter in deleteKeySet from also matching a
            // longer key that merely starts with these hex digits.
            return "replacement.${digest.joinToString("") { "%02x".format(it) }}."
        }

        private const val CLIPBOARD_PROTOCOL = "contact-clipboard-keyset-v2"
        private const val KEY_RELAY_DOMAIN = "relay_domain"
        private const val KEY_PARTICIPANT_ID = "participant_id"
        private const val KEY_KEY_SET_ID = "key_set_id"
        private const val KEY_RECEIVE_PUBLIC = "receive_public_raw"
        private const val KEY_SIGNING_PUBLIC = "signing_public_raw"
        private const val KEY_SELF_SIGNATURE = "self_signature"
        private const val KEY_RECEIVE_PRIVATE = "receive_private_pkcs8"
        private const val KEY_SIGNING_PRIVATE = "signing_private_pkcs8"
    }
}
