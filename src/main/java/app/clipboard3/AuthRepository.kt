/*
 * Keeps one signed-in clipboard session in encrypted preferences and checks session-sensitive work
 * against it. The prefs getter opens the encrypted file once under lock and rewrites stored relay
 * URLs to their canonical origin before any caller can read them. saveSession and clearSession
 * rotate a random session epoch. Identities and auth snapshots carry that epoch and the stored
 * fields, and the check-and-run helpers compare them under the same lock, so work captured for one
 * session throws or returns false or null once the session changes. Rotation also cancels
 * coroutine jobs holding an identity lease, runs listeners, and clears notifications and widget
 * projections. Pending publishes, acks, device links and approved key grants are flat key groups
 * tied to account, device and relay.
 */
package app.clipboard3

import android.content.Context
import android.content.SharedPreferences
import androidx.core.app.NotificationManagerCompat
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.clipboard.CryptoHelpers
import app.widget.RecentClipsWidgetUpdater
import com.google.gson.Gson
import io.sentry.Sentry
import io.sentry.SentryLevel
import java.security.MessageDigest
import java.io.IOException
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Encrypted storage of the signed-in session, its account keys, pending clipboard
 * publishes and pending device links.
 */
class SessionStore(context: Context) {
    /**
     * Companion members are shared by every SessionStore instance in the process, including the
     * once-per-process report set.
     */
    companion object {
        /**
         * Causes already sent by reportOnce; the synchronized set makes the add-and-check in
         * reportOnce atomic across threads.
         */
        @JvmField
        val syncSet: MutableSet<String> = Collections.synchronizedSet(mutableSetOf<String>())

        /**
         * Standard Base64 of the UTF-8 bytes. Its alphabet has no '|', so an encoded relay can sit
         * as one segment of a '|'-joined ack key without adding separators.
         */
        @JvmStatic
        fun encodeKeyPart(value: String): String =
            Base64.getEncoder().encodeToString(value.toByteArray(Charsets.UTF_8))

        /**
         * Builds the preference key for an account's "has keys" marker: lowercase hex SHA-256 of
         * "origin|accountId" behind a fixed prefix, so the key name is fixed-length and does not
         * hold the raw account id or relay.
         */
        @JvmStatic
        fun hashClipboardKey(origin: String, accountId: String): String = "clipboard_e2e_required_v1_${
            MessageDigest.getInstance("SHA-256")
                .digest((origin + "|" + accountId).toByteArray(Charsets.UTF_8))
                .joinToString(separator = "", transform = "%02x"::format)
        }"

        /** The current canonical form of [origin] when it differs from its legacy form, else null. */
        @JvmStatic
        fun canonicalizeOrigin(origin: String?): String? {
            // Null when the input is null or does not normalize, which makes the whole method
            // return null.
            val parsed = origin.canonicalOrigin()
            if (parsed != null) {
                // Normalizes the relay URL first and then takes its origin. A non-null result
                // comes back only when this differs from the direct origin of the raw value.
                val canonical = RelayUrls.normalizeRelayUrl(origin).canonicalOrigin()
                if (canonical != parsed) {
                    return canonical
                }
            }
            return null
        }

        /** Reports [cause] to Sentry once per process. */
        @JvmStatic
        fun reportOnce(cause: String, area: String) {
            // add returns false for a cause already in the set, so each distinct cause is sent at
            // most once, even when the Sentry call below fails.
            if (!syncSet.add(cause)) return
            try {
                // Fingerprinting on the cause string groups repeats of one cause into a single
                // issue; the tag records which area raised it.
                Sentry.withScope { scope ->
                    scope.fingerprint = listOf(cause)
                    scope.setTag("area", area)
                    Sentry.captureMessage(cause, SentryLevel.WARNING)
                }
            } catch (ignored: Exception) {
                // Reporting is best-effort
            }
        }

        /**
         * Runs once, when the encrypted file is first opened. It rewrites every stored relay
         * reference whose canonical origin differs, so identity and grant comparisons by canonical
         * origin keep matching after the change.
         */
        private fun migrateLegacyRelays(prefs: SharedPreferences) {
            try {
                val editor = prefs.edit()
                var changed = false

                // The pending device link relay is handled on its own, so it is rewritten even
                // when no session URL is stored.
                prefs.getString("pending_device_link_server_url", null)?.let { relay ->
                    canonicalizeOrigin(relay)?.let { canonical ->
                        editor.putString("pending_device_link_server_url", canonical)
                        changed = true
                    }
                }

                // The remaining steps run only when the session URL parses and its canonical form
                // differs. oldRelay is the key the existing records were written under.
                val rawUrl = prefs.getString("server_url", null)
                val oldRelay = rawUrl.canonicalOrigin()
                val newRelay = canonicalizeOrigin(rawUrl)
                if (oldRelay != null && newRelay != null) {
                    // Canonicalize the session URL.
                    editor.putString("server_url", newRelay)
                    changed = true

                    // Carry the account's key marker over to the canonical relay.
                    prefs.getString("user_id", null)
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                        ?.let { uid ->
                            if (prefs.getBoolean(hashClipboardKey(oldRelay, uid), false)) {
                                // Copies the marker to the key hashed with the new origin. The old
                                // key is left in place; accountKeyPrefKey reads the stored
                                // server_url, so the new key is the one it finds after this
                                // migration.
                                editor.putBoolean(hashClipboardKey(newRelay, uid), true)
                                changed = true
                            }
                        }

                    // The publish relay is compared by canonical origin, but the grant relay below
                    // is compared as stored, because saveSession writes the grant relay already
                    // canonicalized.
                    if (prefs.getString("pending_clipboard_publish_relay", null).canonicalOrigin() == oldRelay) {
                        editor.putString("pending_clipboard_publish_relay", newRelay)
                        changed = true
                    }

                    if (prefs.getString("approved_device_key_grant_relay", null) == oldRelay) {
                        editor.putString("approved_device_key_grant_relay", newRelay)
                        changed = true
                    }
                    // Re-key pending acks whose fifth segment is the old relay in base64.
                    val oldEncoded = encodeKeyPart(oldRelay)
                    // Ack keys are '|'-joined; index 4 holds the base64 relay. limit = 6 keeps a
                    // sixth segment, the applied format, whole even if it holds '|'.
                    prefs.getStringSet("pending_clipboard_acks", null)?.takeIf { it.isNotEmpty() }?.let { pending ->
                        val updated = mutableSetOf<String>().also { out ->
                            pending.forEach { key ->
                                val parts = key.split('|', limit = 6)
                                // Keys with fewer than five segments or another relay are copied
                                // unchanged.
                                if (parts.size >= 5 && parts[4] == oldEncoded) {
                                    parts.toMutableList().apply { set(4, encodeKeyPart(newRelay)) }.joinToString("|").let(out::add)
                                } else {
                                    out.add(key)
                                }
                            }
                        }
                        // The set is written back whenever it is non-empty, even if no key
                        // changed.
                        editor.putStringSet("pending_clipboard_acks", updated); changed = true
                    }
                }

                // commit() writes synchronously and returns false on failure, so the migrated
                // values are on disk before openedPrefs is published. A failed commit is reported,
                // and the in-editor changes are then lost.
                if (changed && !editor.commit()) {
                    reportOnce("android_legacy_relay_migration_commit_failed", "legacy_relay_migration")
                }
            } catch (error: Exception) {
                // Any exception during migration is reported once and swallowed, so opening the
                // prefs still succeeds, with values left in their older form.
                reportOnce("android_legacy_relay_migration_failed", "legacy_relay_migration")
            }
        }

        /**
         * Removes every approved-grant field together, so a later grant match never sees a mix of
         * old and new fields.
         */
        private fun clearApprovedDeviceKeyGrant(editor: SharedPreferences.Editor): SharedPreferences.Editor = editor
            .remove("approved_device_key_grant_relay")
            .remove("approved_device_key_grant_owner")
            .remove("approved_device_key_grant_device")
            .remove("approved_device_key_grant_public_key")
            .remove("approved_device_key_grant_request")
            .remove("approved_device_key_grant_eligible")

        /**
         * Removes the publish fields and also the pending acks. It is used when the session scope
         * changes; removePendingClipboardPublish below keeps the acks.
         */
        private fun clearPendingClipboardPublish(editor: SharedPreferences.Editor): SharedPreferences.Editor = editor
            .remove("pending_clipboard_publish_account")
            .remove("pending_clipboard_publish_device")
            .remove("pending_clipboard_publish_id")
            .remove("pending_clipboard_publish_type")
            .remove("pending_clipboard_publish_text")
            .remove("pending_clipboard_publish_payload")
            .remove("pending_clipboard_publish_encrypted")
            .remove("pending_clipboard_publish_key_version")
            .remove("pending_clipboard_publish_recipients")
            .remove("pending_clipboard_publish_relay")
            .remove("pending_clipboard_acks")

        /**
         * Same field set as clearPendingClipboardPublish but keeps pending_clipboard_acks, so acks
         * queued for earlier events survive clearing one finished publish.
         */
        private fun removePendingClipboardPublish(editor: SharedPreferences.Editor): SharedPreferences.Editor = editor
            .remove("pending_clipboard_publish_account")
            .remove("pending_clipboard_publish_device")
            .remove("pending_clipboard_publish_id")
            .remove("pending_clipboard_publish_type")
            .remove("pending_clipboard_publish_text")
            .remove("pending_clipboard_publish_payload")
            .remove("pending_clipboard_publish_encrypted")
            .remove("pending_clipboard_publish_key_version")
            .remove("pending_clipboard_publish_recipients")
            .remove("pending_clipboard_publish_relay")

        /**
         * Writes every field read back by getPendingClipboardPublish. Only staged on the editor;
         * the caller applies it.
         */
        internal fun putPendingClipboardPublish(
            editor: SharedPreferences.Editor,
            value: PendingClipboardPublish,
        ): SharedPreferences.Editor = editor
            .putString("pending_clipboard_publish_account", value.accountId)
            .putString("pending_clipboard_publish_device", value.deviceId)
            .putString("pending_clipboard_publish_id", value.clientEventId)
            .putString("pending_clipboard_publish_type", value.contentType)
            .putString("pending_clipboard_publish_text", value.text)
            .putString("pending_clipboard_publish_payload", value.payloadBase64)
            .putBoolean("pending_clipboard_publish_encrypted", value.encrypted)
            .putInt("pending_clipboard_publish_key_version", value.keyVersion)
            .putStringSet("pending_clipboard_publish_recipients", value.recipients)
            .putString("pending_clipboard_publish_relay", value.relayUrl)
    }

    /**
     * Uses the application context when there is one, so the store does not pin an Activity;
     * otherwise the given context.
     */
    internal val appContext: Context? = context.applicationContext ?: context
    /**
     * Single monitor for session state, the job and listener collections, the operation counter
     * and widget clearing. JVM monitors are reentrant, so locked methods may call each other.
     */
    val lock = Any()
    @Volatile internal var openedPrefs: SharedPreferences? = null
    /**
     * Cache of the stored epoch. rotateEpoch sets it before the editor is applied, so readers see
     * the new epoch at once.
     */
    @Volatile internal var cachedSessionEpoch: Long? = null
    /**
     * Holds the stored session invalidation notice text. getSnapshot loads it, invalidateSession
     * sets it, and clearSession resets it to null.
     */
    internal val identityState: MutableStateFlow<String?> = MutableStateFlow(null)
    val identityFlow: StateFlow<String?> = identityState.asStateFlow()
    /**
     * Sequence for beginOperation; only the entry with the latest number is current. Guarded by
     * lock.
     */
    private var operationSeq: Long = 0
    /**
     * Lease count per coroutine Job holding an identity. rotateEpoch cancels every job here;
     * access is under lock.
     */
    val activeJobs: MutableMap<Job, Int> = mutableMapOf()
    /**
     * Counts rotations: incremented by one on each, not set to the random epoch, so collectors see
     * each change as a new value.
     */
    internal val epochState: MutableStateFlow<Long> = MutableStateFlow(0L)
    val epochFlow: StateFlow<Long> = epochState.asStateFlow()
    /**
     * Callbacks run on every epoch rotation, while the caller holds lock.
     */
    internal val listeners: MutableList<() -> Unit> = mutableListOf()
    /**
     * Revoked-scope records go to a separate plain preferences file, opened lazily on first use.
     */
    val errorReporter: RevokedKeyScopes = RevokedKeyScopes(lazy {
        checkNotNull(appContext).getSharedPreferences("pritabex_revoked_key_scopes", Context.MODE_PRIVATE)
    })

    /**
     * Double-checked open. The first caller opens and migrates inside the lock, and later calls
     * skip the lock.
     */
    @get:JvmName("prefs")
    val prefs: SharedPreferences
        get() = openedPrefs ?: synchronized(lock) {
            // Rechecked inside the lock, so two threads racing here open and migrate the file
            // once.
            openedPrefs ?: openEncryptedPrefs().also {
                // Migration runs before openedPrefs is set, so no other thread reads unmigrated
                // values.
                migrateLegacyRelays(it)
                openedPrefs = it
            }
        }

    /**
     * Alias for prefs.
     */
    val preferences: SharedPreferences
        get() = prefs

    // Kotlin callers use both forms, prefs and getPrefs().
    fun getPrefs(): SharedPreferences = prefs

    // Kotlin callers use both forms of these too.
    fun preferences(): SharedPreferences = prefs

    /**
     * Alias for deviceName.
     */
    fun getDeviceName(): String? = deviceName

    /**
     * Alias for email.
     */
    fun getEmail(): String? = email

    /**
     * Alias for authState.
     */
    fun getAuthState(): AuthSessionSnapshot = authState

    /**
     * Property forms that delegate to the getter functions below.
     */
    @get:JvmName("serverUrlValue")
    val serverUrl: String? get() = getServerUrl()

    @get:JvmName("userIdValue")
    val userId: String? get() = getUserId()

    @get:JvmName("deviceIdValue")
    val deviceId: String? get() = getDeviceId()

    /**
     * Property and function forms of the Wi-Fi-only flag.
     */
    val wifiOnlyTransfers: Boolean get() = isWifiOnlyTransfers

    /**
     * Reads the auto-download flag.
     */
    val autoDownloadIncomingFiles: Boolean get() = isAutoDownloadIncomingFiles

    /**
     * Function form of the Wi-Fi-only flag.
     */
    fun isWifiOnly(): Boolean = isWifiOnlyTransfers

    /**
     * Returns the auth state only when computeSessionKey yields a non-null key for it.
     */
    fun validSessionOf(): AuthSessionSnapshot? =
        authState.takeIf { computeSessionKey(it) != null }

    /** Returns the server URL, or null if not set or blank. */
    fun getServerUrl(): String? = prefs.getString("server_url", null)
        ?.takeIf { it.isNotBlank() }?.let(RelayUrls::normalizeRelayUrl)

    /** Returns the user ID, or null if not set. */
    fun getUserId(): String? = prefs.getString("user_id", null)

    /** Returns the device ID, or null if not set. */
    fun getDeviceId(): String? = prefs.getString("device_id", null)

    /** Returns the device name, or null if not set. */
    @get:JvmName("deviceName")
    val deviceName: String?
        get() = prefs.getString("device_name", null)

    /** Returns the account email, or null if not set. */
    @get:JvmName("email")
    val email: String?
        get() = prefs.getString("email", null)

    /** Time of the last background delivery, or 0 if never. */
    val lastBackgroundDeliveryAt: Long
        get() = prefs.getLong("last_background_delivery_at", 0L)

    /** Returns the stored pending clipboard publish, or null if none is complete. */
    fun getPendingClipboardPublish(): PendingClipboardPublish? {
            // The four identifying strings are required; one missing makes the whole publish
            // absent rather than partial.
            val accountId = prefs.getString("pending_clipboard_publish_account", null)
                ?: return null
            val deviceId = prefs.getString("pending_clipboard_publish_device", null)
                ?: return null
            val clientEventId = prefs.getString("pending_clipboard_publish_id", null)
                ?: return null
            val contentType = prefs.getString("pending_clipboard_publish_type", null)
                ?: return null
            // A missing key version reads as 0, which passes; only a negative stored value rejects
            // the record.
            val keyVersion = prefs.getInt("pending_clipboard_publish_key_version", 0)
            // A publish with no recipients counts as no publish.
            val recipients = prefs.getStringSet("pending_clipboard_publish_recipients", emptySet()) ?: emptySet()
            if (recipients.isEmpty() || keyVersion < 0) return null
            // Text, payload and relay may be null. The recipient set is copied so later edits to
            // the prefs set do not reach the result.
            return PendingClipboardPublish(
                accountId = accountId,
                deviceId = deviceId,
                clientEventId = clientEventId,
                contentType = contentType,
                text = prefs.getString("pending_clipboard_publish_text", null),
                payloadBase64 = prefs.getString("pending_clipboard_publish_payload", null),
                encrypted = prefs.getBoolean("pending_clipboard_publish_encrypted", false),
                keyVersion = keyVersion,
                recipients = recipients.toSet(),
                relayUrl = prefs.getString("pending_clipboard_publish_relay", null),
            )
        }

    /** Returns the pending device link, or null if none. */
    val pendingDeviceLink: PendingDeviceLink?
        get() = synchronized(lock) {
            // One prefs instance read under lock, so all fields come from the same state.
            val prefs = this.prefs
            val relay = prefs.getString("pending_device_link_server_url", null)
            val requestId = prefs.getString("pending_device_link_request_id", null)
            val pollToken = prefs.getString("pending_device_link_poll_token", null)
            val folderId = prefs.getString("pending_device_link_folder_id", null)
            val deviceId = prefs.getString("pending_device_link_device_id", null)
            val deviceName = prefs.getString("pending_device_link_device_name", null)
            // Every one of the six fields must be non-blank; any blank one hides the link. The
            // wrap secret is optional.
            if (listOf(relay, requestId, pollToken, folderId, deviceId, deviceName).any { value -> value.isNullOrBlank() }) {
                null
            } else {
                // The non-null assertions are safe after the blank check above.
                PendingDeviceLink(
                    relay!!, requestId!!, pollToken!!, folderId!!,
                    deviceId!!, deviceName!!,
                    prefs.getString("pending_device_link_wrap_secret", null),
                )
            }
        }

    /** Returns whether Wi-Fi-only transfers are enabled. */
    val isWifiOnlyTransfers: Boolean
        get() = prefs.getBoolean("wifi_only_transfers", false)

    /** Returns whether incoming files are automatically downloaded. */
    val isAutoDownloadIncomingFiles: Boolean
        get() = prefs.getBoolean("auto_download_incoming_files", false)

    /** Startup snapshot: session state, pending device link and the stored invalidation notice. */
    fun getSnapshot(): StartupSnapshot {
            // Load every stored value before building the snapshot.
            prefs.all
            // Widget projections are cleared under lock, the same as during epoch rotation, then
            // refreshed outside it.
            appContext?.let { ctx ->
                synchronized(lock) { RecentClipsWidgetUpdater.clearProjectionWidgets(ctx) }
                // Refresh runs after the clear, so the widget is rebuilt without old projections.
                RecentClipsWidgetUpdater.refreshRecentClipsWidget(ctx)
            }
            // The stored notice is pushed into identityState so collectors see it at startup.
            val notice = prefs.getString("session_invalidation_notice", null)
            identityState.value = notice
            // isLoggedIn uses hasSession, which needs only a token and folder, not a full
            // identity.
            return StartupSnapshot(
                isLoggedIn = hasSession(),
                pendingDeviceLink = pendingDeviceLink,
                sessionNotice = notice,
            )
        }

    /**
     * Exposed as authState for Java callers. Built by currentAuth under lock.
     */
    @get:JvmName("authState")
    val authState: AuthSessionSnapshot
        get() = synchronized(lock) {
            currentAuth()
        }

    /**
     * Current identity, or null when account, device or relay is missing.
     */
    @get:JvmName("identity")
    val identity: ClipboardSessionIdentity?
        get() = synchronized(lock) { currentIdentity() }

    // Kotlin callers use both forms, identity and getIdentity().
    fun getIdentity(): ClipboardSessionIdentity? = identity

    /**
     * True only when account, device, relay and epoch all equal the current ones; any save or
     * clear changes the epoch.
     */
    fun isCurrentIdentity(identity: ClipboardSessionIdentity): Boolean =
        synchronized(lock) { currentIdentity() == identity }

    /**
     * The action runs under lock, so the session cannot change during it. A mismatch throws
     * SessionMismatchException instead of returning null.
     */
    fun runIfIdentityCurrent(identity: ClipboardSessionIdentity, action: () -> Any?): Any? =
        synchronized(lock) {
            if (currentIdentity() == identity) action()
            else throw SessionMismatchException()
        }

    /**
     * Returns false without writing unless the session is current and the publish belongs to the
     * same account, device and relay as the identity.
     */
    fun savePendingPublishIfIdentity(
        identity: ClipboardSessionIdentity,
        value: PendingClipboardPublish,
    ): Boolean = synchronized(lock) {
        if (currentIdentity() != identity ||
            value.accountId != identity.accountId ||
            value.deviceId != identity.deviceId ||
            value.relayUrl != identity.relayUrl
        ) return false
        // Written while the identity check still holds the lock, so a session change cannot slip
        // in between.
        putPendingClipboardPublish(prefs.edit(), value).apply()
        true
    }

    /**
     * Clears only the publish with this event id, so a newer publish stored meanwhile is kept;
     * acks are kept too.
     */
    fun clearPendingPublishIfId(clientEventId: String, identity: ClipboardSessionIdentity) {
        synchronized(lock) {
            if (currentIdentity() == identity &&
                prefs.getString("pending_clipboard_publish_id", null) == clientEventId
            ) {
                removePendingClipboardPublish(prefs.edit()).apply()
            }
        }
    }

    /**
     * Checks stored fields and epoch directly rather than rebuilding an identity, then reads the
     * publish under the same lock.
     */
    fun getPendingPublishIf(identity: ClipboardSessionIdentity): PendingClipboardPublish? = synchronized(lock) {
        if (matchesIdentity(identity)) getPendingClipboardPublish() else null
    }

    /** True unless [identity] is the current one and no decrypt key is known for its account. */
    fun hasAccountKeyFor(identity: ClipboardSessionIdentity): Boolean = synchronized(lock) {
        // A non-current identity returns true. Otherwise either the hashed marker (set by
        // clearAccountKeys or migration) or a stored versioned key owned by this account counts.
        currentIdentity() != identity ||
            prefs.getBoolean(accountKeyPrefKey(identity.accountId), false) ||
            // Fall back to stored versioned keys owned by this account.
            (prefs.getString("account_key_owner", null) == identity.accountId &&
                prefs.all.keys.any { it.startsWith("account_key_v") })
    }

    /**
     * Membership test against the set rememberHandledId maintains under the same key name.
     */
    fun hasHandledPushEvent(eventKey: String): Boolean = synchronized(lock) {
        eventKey in prefs.getStringSet("handled_push_events", emptySet()).orEmpty()
    }

    /**
     * False without changes unless the identity is current and the ack's account, device and relay
     * all match it.
     */
    fun acknowledgeClipboardIf(identity: ClipboardSessionIdentity, ack: PendingClipboardAck): Boolean = synchronized(lock) {
        if (!matchesIdentity(identity) || ack.accountId != identity.accountId || ack.deviceId != identity.deviceId || ack.relayUrl != identity.relayUrl) return@synchronized false
        // Removes both key forms: the five-part form and the six-part form with the applied
        // format, which is empty when null. For a null format both strings are removed, and the
        // second ends in a trailing '|'.
        val exactLegacy = "${ack.accountId}|${ack.deviceId}|${ack.eventId}|${ack.contentType}|${encodeKeyPart(identity.relayUrl)}"
        val exact = "$exactLegacy|${ack.appliedFormat ?: ""}"
        prefs.edit().putStringSet(
            "pending_clipboard_acks",
            prefs.getStringSet("pending_clipboard_acks", emptySet()).orEmpty() - setOf(exact, exactLegacy),
        ).apply()
        // True even when neither key was in the set.
        true
    }

    /**
     * Returns the pair only when both stored values are non-blank and the stored server URL
     * normalizes to exactly relayOrigin; a URL that does not normalize yields null.
     */
    fun getPairedRelay(relayOrigin: String): Pair<String, String>? = synchronized(lock) {
        val auth = currentAuth()
        val userId = auth.accessToken?.takeIf { it.isNotBlank() } ?: return@synchronized null
        val deviceId = auth.sessionId?.takeIf { it.isNotBlank() } ?: return@synchronized null
        val origin = runCatching { CryptoHelpers.normalizeOrigin(auth.serverUrl ?: "") }.getOrNull()
        if (origin != null && origin == relayOrigin) {
            userId to deviceId
        } else null
    }

    /**
     * Listeners run during epoch rotation; register and unregister under lock so rotation iterates
     * a stable copy.
     */
    fun addListener(listener: () -> Unit) {
        synchronized(lock) { listeners.add(listener) }
    }

    fun removeListener(listener: () -> Unit) {
        synchronized(lock) { listeners.remove(listener) }
    }

    /**
     * Picks a new non-zero session epoch, notifies listeners, drops notifications and
     * widget projections, cancels leased jobs and stages the new epoch in [editor].
     */
    private fun rotateEpoch(editor: SharedPreferences.Editor) {
        // Reads the old epoch before picking, so the new one always differs.
        val current = getSessionEpoch()
        var next: Long
        // ushr 1 clears the sign bit, giving values from 0 to Long.MAX_VALUE. The loop rejects 0,
        // which getSessionEpoch returns when nothing is stored, and the current value.
        do { next = SecureRandom().nextLong() ushr 1 } while (next == 0L || next == current)
        // Iterates a copy, so a listener that adds or removes listeners does not break the loop.
        listeners.toList().forEach { it() }
        // Notification and widget content from the old session is removed. Notification cancel
        // errors are ignored.
        appContext?.let { ctx ->
            runCatching { NotificationManagerCompat.from(ctx).cancelAll() }
            RecentClipsWidgetUpdater.clearProjectionWidgets(ctx)
        }
        // Cached before the editor is applied, so identities built from here on carry the new
        // epoch.
        cachedSessionEpoch = next
        epochState.value = epochState.value + 1L
        // Each leased job is cancelled with SessionMismatchException and all leases are dropped,
        // so a later releaseIdentityLease for these jobs finds nothing.
        activeJobs.keys.toList().forEach { it.cancel(SessionMismatchException()) }; activeJobs.clear()
        // Only staged; the caller applies the editor along with its other session changes.
        editor.putLong("clipboard_session_epoch", next)
    }

    /**
     * Not locked; a race only stores the same read value twice.
     */
    fun getSessionEpoch(): Long {
        cachedSessionEpoch?.let { return it }
        return prefs.getLong("clipboard_session_epoch", 0L).also { cachedSessionEpoch = it }
    }

    /**
     * Stages the key removals on editor; prefs still shows the old values until the caller applies
     * it.
     */
    fun clearAccountKeys(editor: SharedPreferences.Editor) {
        val previousOwner = prefs.getString("account_key_owner", null)
        // The marker is written only when the owner is known and at least one versioned key
        // exists, so hasAccountKeyFor keeps reporting keys for that owner after removal.
        if (!previousOwner.isNullOrBlank() && prefs.all.keys.any { it.startsWith("account_key_v") }) {
            // Remember that the previous owner had keys before they are removed.
            editor.putBoolean(accountKeyPrefKey(previousOwner), true)
        }
        // Key names are listed from committed prefs, so keys staged in this same editor are not
        // seen.
        prefs.all.keys
            .filter { it.startsWith("account_key_v") }
            .forEach { editor.remove(it) }
        editor.remove("account_key_owner")
    }

    /**
     * Hashes with the canonical origin of the stored server URL, or "" when there is none. The
     * marker therefore depends on which relay is stored when it is written or read.
     */
    fun accountKeyPrefKey(accountId: String): String =
        hashClipboardKey(prefs.getString("server_url", "").canonicalOrigin() ?: "", accountId)

    /**
     * Versioned keys are stored as account_key_v followed by the version number.
     */
    fun getAccountKey(version: Int): String? = prefs.getString("account_key_v$version", null)

    /**
     * Missing fields become "". A throwing record counts as not recorded.
     */
    fun recordRevokedKeyScope(expected: AuthSessionSnapshot) {
        val recorded = runCatching {
            errorReporter.record(expected.serverUrl.canonicalOrigin() ?: "", expected.accessToken ?: "", expected.sessionId ?: "")
        }.getOrDefault(false)
        // Failure is reported once per process and otherwise ignored.
        if (!recorded) reportOnce("android_revoked_key_scope_record_failed", "revoked_device_keys")
    }

    suspend fun acquireIdentity(): ClipboardSessionIdentity? {
        // Throws if the coroutine is already cancelled, before any lease is taken.
        coroutineContext.ensureActive()
        val job = coroutineContext[Job]
        synchronized(lock) {
            // A signed-out store returns null without taking a lease.
            val identity = currentIdentity() ?: return null
            // Counts nested leases per job. Leased jobs are cancelled when the epoch rotates, so
            // the work stops with the session.
            if (job != null) activeJobs[job] = (activeJobs[job] ?: 0) + 1
            return identity
        }
    }

    /**
     * Each acquire needs one release. Calls without a Job, or for a job whose leases rotation
     * already dropped, do nothing.
     */
    suspend fun releaseIdentityLease() {
        val job = coroutineContext[Job] ?: return
        synchronized(lock) {
            val count = activeJobs[job] ?: return
            // Removes the entry at the last release, so the map does not keep finished jobs.
            if (count <= 1) activeJobs.remove(job) else activeJobs[job] = count - 1
        }
    }

    /**
     * Null when signed out. Otherwise it checks the identity is still current and runs the block,
     * and the lease is released even if the block throws or is cancelled.
     */
    suspend fun <T> runWithIdentity(block: suspend (ClipboardSessionIdentity) -> T): T? {
        val identity = acquireIdentity() ?: return null
        return try { requireIdentity(identity); block(identity) } finally { releaseIdentityLease() }
    }

    /**
     * Captures the auth state and pending device link with a new sequence number; an earlier entry
     * stops being current.
     */
    fun beginOperation(): SessionEntry = synchronized(lock) {
        SessionEntry(currentAuth(), pendingDeviceLink, ++operationSeq)
    }

    /**
     * Makes every outstanding entry stale without changing stored data.
     */
    fun invalidateOperations() {
        synchronized(lock) { operationSeq += 1L }
    }

    /**
     * The entry's timestamp field holds the sequence number. The auth session and pending link
     * must also be unchanged.
     */
    fun isOperationCurrent(operation: SessionEntry): Boolean = synchronized(lock) {
        operation.timestamp == operationSeq &&
            currentAuth().matchesSession(operation.session) &&
            pendingDeviceLink == operation.deviceLink
    }

    /**
     * Throws CancellationException, which coroutines treat as cancellation rather than failure.
     */
    fun requireOperation(operation: SessionEntry) {
        if (!isOperationCurrent(operation)) throw CancellationException("Onboarding session changed")
    }

    /** Adds [value] to the set under [key], keeping at most 200 entries in insertion order. */
    fun rememberHandledId(key: String, value: String): Boolean {
        // Blank values are never recorded.
        if (value.isBlank()) return false
        return synchronized(lock) {
            val current = prefs.getStringSet(key, emptySet()).orEmpty()
            // Returning false for a known value leaves the stored order untouched.
            if (value in current) return false
            // The order is a JSON array in a companion key, because a string set keeps no order.
            val orderKey = "${key}_order"
            // An unreadable or missing order reads as an empty list.
            val order = runCatching {
                Gson().fromJson(
                    prefs.getString(orderKey, null),
                    Array<String>::class.java,
                )?.toList()
            }.getOrNull().orEmpty()
            // Drops ordered entries no longer in the set, plus duplicates.
            val known = order.filter { it in current }.distinct()
            // Set members missing from the order go first and count as oldest, so they are dropped
            // first.
            val legacyOrder = current.filter { it !in known }
            // Keeps the newest 200. Example: with 200 stored, adding one drops the first element
            // and stores the remaining 199 plus the new value.
            val updated = (legacyOrder + known + value).takeLast(200)
            // The set and its order are written in one apply, so they stay in step.
            prefs.edit()
                .putStringSet(key, updated.toSet())
                .putString(orderKey, Gson().toJson(updated))
                .apply()
            true
        }
    }

    /**
     * Presence sharing defaults to on: a null or blank user id, or no stored choice, returns true.
     */
    fun isSharePresenceEnabled(userId: String?): Boolean {
        if (userId == null) return true
        return synchronized(lock) {
            // Reads the same trimmed key setContactSharePresence writes.
            prefs.getBoolean("share_presence_account_" + (userId.trim().takeIf { it.isNotEmpty() } ?: return true), true)
        }
    }

    /**
     * Needs only a non-blank access token and folder id; user, device and relay are not checked.
     */
    fun hasSession(): Boolean {
        val prefs = this.prefs
        return !prefs.getString("access_token", null).isNullOrBlank() &&
            !prefs.getString("folder_id", null).isNullOrBlank()
    }

    /**
     * Replaces the session. Any existing identity, lease or operation becomes stale through epoch
     * rotation, even when the same session is saved again.
     */
    fun saveSession(
        serverUrl: String,
        deviceId: String,
        deviceName: String,
        userId: String,
        accessToken: String,
        refreshToken: String,
        folderId: String,
        email: String?,
        emailVerified: Boolean,
        folderKeyB64: String? = null,
        approvedKeyGrant: ApprovedDeviceKeyGrant? = null,
    ) {
        // Uses the canonical relay form when it differs, else the URL as given.
        val relayUrl = canonicalizeOrigin(serverUrl) ?: serverUrl
        synchronized(lock) {
        val account = userId.trim()
        val device = deviceId.trim()
        // Blank ids, tokens or folder, or a relay URL TrustedUrls rejects, throw
        // IllegalArgumentException before anything is written.
        require(account.isNotEmpty()) { "userId is required" }
        require(device.isNotEmpty()) { "deviceId is required" }
        require(accessToken.isNotBlank() && refreshToken.isNotBlank() && folderId.isNotBlank()) { "Complete session is required" }
        require(TrustedUrls.isAllowedUrl(relayUrl)) { "serverUrl is required and must be permitted" }
        // When a grant is given, its public key must be non-blank. Its request id, if any, must
        // parse as a UUID other than the all-zero one, or UUID.fromString or require throws.
        val grantRequestId = approvedKeyGrant?.let {
            require(it.devicePublicKey.isNotBlank())
            it.requestId?.let { requestId ->
                val uuid = UUID.fromString(requestId.trim())
                require(uuid != UUID(0L, 0L))
                // Stored in UUID.toString form, so trimming and case variants compare equal later.
                uuid.toString()
            }
        }
        // The values compared here are the stored ones, read before this save changes anything.
        val currentRelay = prefs.getString("server_url", null)
        val currentAccount = prefs.getString("user_id", null).orEmpty().trim()
        val currentDevice = prefs.getString("device_id", null).orEmpty().trim()
        // Relay, account and device together form one session scope.
        val sameAccount = currentAccount == account
        // Relay origin is compared only with account and device, so the same account on another
        // relay counts as a different session.
        val sameDevice = sameAccount && currentDevice == device &&
            currentRelay.canonicalOrigin() == relayUrl.canonicalOrigin()
        val sameSession = sameAccount && sameDevice
        // The stored folder key is kept only when the session and folder are unchanged and no new
        // key is passed.
        val sameFolder = sameSession && prefs.getString("folder_id", null) == folderId
        val editor = prefs.edit()
        // Rotation comes first and runs for every save, so the new epoch is staged with the new
        // session in one apply.
        rotateEpoch(editor)
        // Pending publishes, acks, account keys and approved grants from another session are
        // dropped rather than carried over.
        if (!sameSession) {
            clearPendingClipboardPublish(editor)
            clearAccountKeys(editor)
            clearApprovedDeviceKeyGrant(editor)
        }
        // Stored ids are the trimmed forms; the device name is stored as given.
        editor
            .putString("server_url", relayUrl)
            .putString("device_id", device)
            .putString("device_name", deviceName)
            .putString("user_id", account)
            .putString("access_token", accessToken)
            .putString("refresh_token", refreshToken)
            .putString("folder_id", folderId)
            .putString("email", email)
            .putBoolean("email_verified", emailVerified)
        // A new folder key replaces the stored one. With none, the old key is removed only when
        // the folder or session changed.
        if (folderKeyB64 != null) {
            editor.putString("folder_key_b64", folderKeyB64)
        } else if (!sameFolder) {
            editor.remove("folder_key_b64")
        }
        // With no grant given, an earlier grant survives only for the same session, because it was
        // cleared above otherwise.
        if (approvedKeyGrant != null) {
            // The grant relay is stored as a canonical origin, the form identity relays use in
            // matchesApprovedGrant.
            editor.putString("approved_device_key_grant_relay", relayUrl.canonicalOrigin())
                .putString("approved_device_key_grant_owner", account)
                .putString("approved_device_key_grant_device", device)
                .putString("approved_device_key_grant_public_key", approvedKeyGrant.devicePublicKey)
                .putBoolean("approved_device_key_grant_eligible", true)
            // A grant without a request id removes any earlier request id, so it is not paired
            // with the new key.
            if (grantRequestId != null) editor.putString("approved_device_key_grant_request", grantRequestId)
            else editor.remove("approved_device_key_grant_request")
        }
        // Any pending device link ends once a session is saved.
        editor.remove("pending_device_link_server_url")
            .remove("pending_device_link_request_id")
            .remove("pending_device_link_poll_token")
            .remove("pending_device_link_folder_id")
            .remove("pending_device_link_device_id")
            .remove("pending_device_link_device_name")
            .remove("pending_device_link_wrap_secret")
        // Everything staged on this editor, including the new epoch, lands in one apply.
        editor.apply()
        }
    }

    /**
     * Removes all seven link fields; pendingDeviceLink then returns null.
     */
    fun clearPendingDeviceLink() {
        synchronized(lock) {
            prefs.edit()
                .remove("pending_device_link_server_url")
                .remove("pending_device_link_request_id")
                .remove("pending_device_link_poll_token")
                .remove("pending_device_link_folder_id")
                .remove("pending_device_link_device_id")
                .remove("pending_device_link_device_name")
                .remove("pending_device_link_wrap_secret")
                .apply()
        }
    }

    /**
     * Clears widget projections only when no complete identity is stored.
     */
    fun clearWidgetsIfSignedOut() {
        synchronized(lock) {
            if (currentIdentity() == null) {
                appContext?.let { ctx -> RecentClipsWidgetUpdater.clearProjectionWidgets(ctx) }
            }
        }
    }

    /**
     * Requires the stored auth state to equal expected and both new tokens to be non-blank;
     * otherwise returns null without writing.
     */
    fun refreshTokens(accessToken: String, refreshToken: String, expected: AuthSessionSnapshot): AuthSessionSnapshot? =
        synchronized(lock) {
            if (currentAuth() != expected || accessToken.isBlank() || refreshToken.isBlank()) return null
            // Only the tokens change, so the epoch and identities stay valid across a refresh.
            prefs.edit()
                .putString("access_token", accessToken)
                .putString("refresh_token", refreshToken)
                .apply()
            // Returns the snapshot read back after the write, holding the new tokens.
            currentAuth()
        }

    /**
     * Request id for the grant, returned only when the stored grant matches this key and identity.
     */
    fun getApprovedGrantRequest(publicKey: String, owner: ClipboardSessionIdentity): String? = synchronized(lock) {
        if (matchesApprovedGrant(publicKey, owner)) {
            prefs.getString("approved_device_key_grant_request", null)
        } else null
    }

    /**
     * A null requestId matches a grant stored without one.
     */
    fun clearApprovedDeviceKeyGrantIf(
        publicKey: String,
        requestId: String?,
        owner: ClipboardSessionIdentity,
    ) {
        synchronized(lock) {
            if (matchesApprovedGrant(publicKey, owner) &&
                prefs.getString("approved_device_key_grant_request", null) == requestId
            ) {
                clearApprovedDeviceKeyGrant(prefs.edit()).apply()
            }
        }
    }

    /**
     * The caller must hold lock. Requires a current identity and a stored grant with the same
     * relay, owner, device and public key.
     */
    private fun matchesApprovedGrant(publicKey: String, owner: ClipboardSessionIdentity): Boolean =
        matchesIdentity(owner) &&
            prefs.getString("approved_device_key_grant_relay", null) == owner.relayUrl &&
            prefs.getString("approved_device_key_grant_owner", null) == owner.accountId &&
            prefs.getString("approved_device_key_grant_device", null) == owner.deviceId &&
            prefs.getString("approved_device_key_grant_public_key", null) == publicKey

    /**
     * The caller must hold lock. Compares epoch first, then the trimmed device, then the non-empty
     * trimmed account, then the canonical relay origin.
     */
    private fun matchesIdentity(expected: ClipboardSessionIdentity): Boolean {
        if (getSessionEpoch() != expected.epoch) return false
        val device = prefs.getString("device_id", null)?.trim()
        if (device != expected.deviceId) return false
        val user = prefs.getString("user_id", null)?.trim()
        // An empty stored account reads as null and never matches.
        if (user?.takeIf { it.isNotEmpty() } != expected.accountId) return false

        return prefs.getString("server_url", null).canonicalOrigin() == expected.relayUrl
    }

    /**
     * Uses matchesSession rather than equality, so the result may differ from refreshTokens, which
     * requires equal snapshots.
     */
    fun currentIfMatches(expected: AuthSessionSnapshot): AuthSessionSnapshot? = synchronized(lock) {
        currentAuth().takeIf { expected.matchesSession(it) }
    }

    /**
     * The same check as requireAuth, but it throws IOException("auth_session_changed") instead.
     */
    fun ensureAuthUnchanged(expected: AuthSessionSnapshot) {
        synchronized(lock) {
            if (!currentAuth().matchesSession(expected)) throw IOException("auth_session_changed")
        }
    }

    /**
     * Throws SessionMismatchException when the stored session no longer matches.
     */
    fun requireAuth(expected: AuthSessionSnapshot) {
        if (currentIfMatches(expected) == null) throw SessionMismatchException()
    }

    /**
     * Throws SessionMismatchException when the identity is not current.
     */
    fun requireIdentity(identity: ClipboardSessionIdentity) =
        if (isCurrentIdentity(identity)) Unit else throw SessionMismatchException()

    /**
     * The check and the action share one lock hold, so the session cannot change between them.
     */
    fun <T> runIfAuth(expected: AuthSessionSnapshot, action: () -> T): T = synchronized(lock) {
        requireAuth(expected); action()
    }

    /**
     * As runIfAuth, for an identity.
     */
    fun <T> runIfIdentity(identity: ClipboardSessionIdentity, action: () -> T): T = synchronized(lock) {
        requireIdentity(identity); action()
    }

    /**
     * As runIfAuth, for an onboarding entry; a stale one throws CancellationException.
     */
    fun <T> runIfOperation(operation: SessionEntry, action: () -> T): T = synchronized(lock) {
        requireOperation(operation); action()
    }

    /**
     * Runs the action under the store lock without any session check.
     */
    fun <T> runLocked(action: () -> T): T = synchronized(lock) { action() }

    /**
     * As runIfAuth, but a mismatch throws IOException.
     */
    fun <T> runIfAuthLocked(expected: AuthSessionSnapshot, action: () -> T): T = synchronized(lock) {
        ensureAuthUnchanged(expected); action()
    }

    /**
     * Does nothing and returns false unless the stored auth state equals expected.
     */
    fun clearSessionIf(expected: AuthSessionSnapshot, message: String, revokeApproval: Boolean): Boolean =
        synchronized(lock) {
            if (currentAuth() != expected) return false
            // The revoked scope is recorded before the session fields it is built from are
            // cleared.
            if (revokeApproval) recordRevokedKeyScope(expected)
            invalidateSession(message)
            true
        }

    /**
     * Expires only the session this identity names; another current session returns false.
     */
    fun expireIdentityIf(identity: ClipboardSessionIdentity): Boolean = synchronized(lock) {
        currentIdentity()?.takeIf { it == identity } ?: return@synchronized false
        invalidateSession("Session expired \u2014 sign in again.")
        true
    }

    // Fields in order: relay, account, device, folder, access token, refresh token, epoch.
    fun currentAuth(): AuthSessionSnapshot = synchronized(lock) { AuthSessionSnapshot(
        getServerUrl(),
        prefs.getString("user_id", null),
        prefs.getString("device_id", null),
        prefs.getString("folder_id", null),
        prefs.getString("access_token", null),
        prefs.getString("refresh_token", null),
        getSessionEpoch(),
    ) }

    /**
     * Requires a non-empty trimmed account and device and a relay that normalizes; otherwise null.
     */
    fun currentIdentity(): ClipboardSessionIdentity? = synchronized(lock) {
        val account = prefs.getString("user_id", null)?.trim()?.takeIf(String::isNotEmpty) ?: return@synchronized null
        val device = prefs.getString("device_id", null)?.trim()?.takeIf(String::isNotEmpty) ?: return@synchronized null
        val relay = prefs.getString("server_url", null).canonicalOrigin() ?: return@synchronized null
        // The relay is the canonical origin of the stored URL, the form matchesIdentity compares
        // against.
        ClipboardSessionIdentity(account, device, getSessionEpoch(), relay)
    }

    /** Clears the session, stores [message] as the invalidation notice and publishes it. */
    fun invalidateSession(message: String) {
        // clearSession removes any stored notice, so the new notice must be written after it or it
        // would be deleted.
        clearSession()
        prefs.edit().putString("session_invalidation_notice", message).apply()
        // Publishes the notice to identityFlow collectors after clearSession reset it to null.
        identityState.value = message
    }

    /**
     * Signs out. The epoch rotates, and leases and operations tied to the old session stop
     * matching.
     */
    fun clearSession() {
        synchronized(lock) {
            // The new epoch is staged in the same editor as the removals, so they are applied
            // together.
            val editor = prefs.edit(); rotateEpoch(editor)
            clearAccountKeys(editor)
            clearApprovedDeviceKeyGrant(editor)
            // Removes the session fields and the per-session records: publishes, acks, handled
            // push events, notified files and their order lists, and the notice.
            editor.remove("access_token")
                .remove("refresh_token")
                .remove("device_id")
                .remove("device_name")
                .remove("user_id")
                .remove("folder_id")
                .remove("last_change_cursor")
                .remove("email")
                .remove("email_verified")
                .remove("folder_key_b64")
                .remove("account_key_owner")
                .remove("clipboard_recipient_device_ids")
                .remove("pending_clipboard_publish_account")
                .remove("pending_clipboard_publish_device")
                .remove("pending_clipboard_publish_id")
                .remove("pending_clipboard_publish_type")
                .remove("pending_clipboard_publish_text")
                .remove("pending_clipboard_publish_payload")
                .remove("pending_clipboard_publish_encrypted")
                .remove("pending_clipboard_publish_key_version")
                .remove("pending_clipboard_publish_recipients")
                .remove("pending_clipboard_publish_relay")
                .remove("pending_clipboard_acks")
                .remove("handled_push_events")
                .remove("handled_push_events_order")
                .remove("notified_incoming_files")
                .remove("notified_incoming_files_order")
                .remove("session_invalidation_notice")
                .apply()
            // Reenters the lock held here; it applies through its own editor.
            clearPendingDeviceLink()
            // Clears the published notice; invalidateSession sets a new one right after.
            identityState.value = null
        }
    }

    // The names below are the forms the callers use for the members above.
    fun currentSession(): AuthSessionSnapshot = currentAuth()

    /**
     * True when the stored session still matches.
     */
    fun isCurrent(session: AuthSessionSnapshot): Boolean = currentIfMatches(session) != null

    /**
     * Alias for isCurrentIdentity.
     */
    fun matchesCurrent(identity: ClipboardSessionIdentity): Boolean = isCurrentIdentity(identity)

    /**
     * Alias for requireAuth.
     */
    fun requireAuthSession(expected: AuthSessionSnapshot) = requireAuth(expected)

    /**
     * Aliases for requireIdentity.
     */
    fun ensureCurrent(identity: ClipboardSessionIdentity) = requireIdentity(identity)

    fun requireCurrentIdentity(identity: ClipboardSessionIdentity) = requireIdentity(identity)

    fun requireActiveOwner(owner: ClipboardSessionIdentity) = requireIdentity(owner)

    /**
     * Alias for validSessionOf.
     */
    fun validSessionOrNull(): AuthSessionSnapshot? = validSessionOf()

    /**
     * The raw stored access token, possibly blank.
     */
    fun accessToken(): String? = prefs.getString("access_token", null)

    /**
     * Alias for accessToken.
     */
    fun currentAuthToken(): String? = accessToken()

    /**
     * The stored user id, untrimmed.
     */
    fun accountId(): String? = getUserId()

    /**
     * Both names return the normalized server URL.
     */
    fun apiBaseUrl(): String? = getServerUrl()

    fun relayDomain(): String? = getServerUrl()

    /**
     * The session epoch; 0 before any rotation.
     */
    fun sessionGeneration(): Long = getSessionEpoch()

    /**
     * Aliases for currentAuth.
     */
    fun currentAuthSession(): AuthSessionSnapshot = currentAuth()

    fun captureAuthSession(): AuthSessionSnapshot = currentAuth()

    /**
     * Alias for refreshTokens with the arguments reordered.
     */
    fun updateAuthTokensIfCurrent(expected: AuthSessionSnapshot, accessToken: String, refreshToken: String): AuthSessionSnapshot? =
        refreshTokens(accessToken, refreshToken, expected)

    // Onboarding steps hold a SessionEntry from beginOperation and check it with these.
    @JvmName("requireOperationOf")
    fun SessionEntry.requireOperation() = requireOperation(this)

    /**
     * Property form of isOperationCurrent for a SessionEntry receiver.
     */
    @get:JvmName("isOperationStillCurrent")
    val SessionEntry.isOperationCurrent: Boolean
        get() = isOperationCurrent(this)

    /** Runs [action] while this operation is current; null when it is not. */
    @JvmName("runIfOperationCurrent")
    fun <T> SessionEntry.runIfOperation(action: () -> T): T? =
        synchronized(lock) { if (isOperationCurrent(this)) action() else null }

    /**
     * Trimmed user id, or null when missing or empty.
     */
    fun peekCurrentUserId(): String? = getUserId()?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Returns the current identity.
     */
    fun peekCurrentSessionToken(): ClipboardSessionIdentity? = currentIdentity()

    /**
     * Alias for getServerUrl.
     */
    fun peekCurrentRelayUrl(): String? = getServerUrl()

    /** Stores the account's share-presence choice that [isSharePresenceEnabled] reads. */
    fun setContactSharePresence(userId: String, enabled: Boolean) {
        // A blank user id stores nothing.
        val account = userId.trim().takeIf { it.isNotEmpty() } ?: return
        // The key uses the trimmed id, matching isSharePresenceEnabled.
        synchronized(lock) { prefs.edit().putBoolean("share_presence_account_$account", enabled).apply() }
    }

    /**
     * Lock-only aliases; no session check.
     */
    fun <T> withLock(action: () -> T): T = runLocked(action)

    fun <T> runExclusive(action: () -> T): T = runLocked(action)

    /**
     * These delegate to runIfIdentity, so a stale identity throws SessionMismatchException.
     */
    fun <T> withIdentity(identity: ClipboardSessionIdentity, action: () -> T): T = runIfIdentity(identity, action)

    fun <T> withOwnerLock(owner: ClipboardSessionIdentity, action: () -> T): T = runIfIdentity(owner, action)

    fun <T> runAs(identity: ClipboardSessionIdentity, action: () -> T): T = runIfIdentity(identity, action)

    fun <T> updatePendingPublish(identity: ClipboardSessionIdentity, action: () -> T): T = runIfIdentity(identity, action)

    /**
     * Alias for runIfAuth.
     */
    fun <T> runWithSession(session: AuthSessionSnapshot, action: () -> T): T = runIfAuth(session, action)

    /**
     * All these delegate to runWithIdentity: null when signed out, otherwise run under a lease.
     */
    suspend fun <T> runGuarded(block: suspend (ClipboardSessionIdentity) -> T): T? = runWithIdentity(block)

    suspend fun <T> runSuspend(block: suspend (ClipboardSessionIdentity) -> T): T? = runWithIdentity(block)

    suspend fun <T> runSerialized(block: suspend (ClipboardSessionIdentity) -> T): T? = runWithIdentity(block)

    suspend fun <T> withActiveSession(block: suspend (ClipboardSessionIdentity) -> T): T? = runWithIdentity(block)

    suspend fun <T> withCurrentIdentity(block: suspend (ClipboardSessionIdentity) -> T): T? = runWithIdentity(block)

    /**
     * Aliases for the identity-checked publish methods.
     */
    fun getPendingPublishFor(identity: ClipboardSessionIdentity): PendingClipboardPublish? = getPendingPublishIf(identity)

    fun storePendingPublish(identity: ClipboardSessionIdentity, value: PendingClipboardPublish): Boolean =
        savePendingPublishIfIdentity(identity, value)

    /**
     * Alias for acknowledgeClipboardIf.
     */
    fun acknowledgeClipboard(identity: ClipboardSessionIdentity, ack: PendingClipboardAck): Boolean =
        acknowledgeClipboardIf(identity, ack)

    /**
     * Aliases for the grant request lookup and clear.
     */
    fun pendingJoinRequestId(publicKey: String, owner: ClipboardSessionIdentity): String? =
        getApprovedGrantRequest(publicKey, owner)

    fun clearPendingJoinRequestId(publicKey: String, requestId: String?, owner: ClipboardSessionIdentity) =
        clearApprovedDeviceKeyGrantIf(publicKey, requestId, owner)

    /** True when a device-key grant approved for [owner] is stored and still eligible. */
    fun hasApprovedKeyGrant(owner: ClipboardSessionIdentity): Boolean = synchronized(lock) {
        // Unlike matchesApprovedGrant this checks no public key, but it requires the eligible
        // flag.
        matchesIdentity(owner) &&
            prefs.getBoolean("approved_device_key_grant_eligible", false) &&
            prefs.getString("approved_device_key_grant_relay", null) == owner.relayUrl &&
            prefs.getString("approved_device_key_grant_owner", null) == owner.accountId &&
            prefs.getString("approved_device_key_grant_device", null) == owner.deviceId
    }

    /**
     * Throws when there is no context. The MasterKey uses AES-256-GCM and is kept by the library
     * in the Android keystore.
     */
    private fun openEncryptedPrefs(): SharedPreferences {
        val ctx = checkNotNull(appContext)
        val masterKeyAlias = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Key names are encrypted deterministically (AES-256-SIV) so lookups by name still work;
        // values use AES-256-GCM.
        return EncryptedSharedPreferences.create(
            ctx,
            "pritabex_secure_prefs",
            masterKeyAlias,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }
}

/** The normalized origin of a relay URL, or null when it is missing or not a permitted origin. */
internal fun String?.canonicalOrigin(): String? =
    this?.let { runCatching { CryptoHelpers.normalizeOrigin(it) }.getOrNull() }
