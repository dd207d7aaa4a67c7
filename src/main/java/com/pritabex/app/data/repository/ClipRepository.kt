/*
 * Keeps a user's saved clips in the local DAO, encrypting protected clip bodies with AES-GCM under
 * an Android Keystore key and decrypting them on read. The id returned by readAccessToken scopes
 * both listing and saving, so signed-out callers get an empty list or a refusal. saveClip builds a
 * SavedClip holding either a plain body or a Base64 blob of IV plus ciphertext, then upserts it,
 * and decryptClipBody reverses that layout. Keystore failures come back as NotAuthenticatedResult
 * or UnavailableState values instead of exceptions.
 */
package com.pritabex.app.data.repository

import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.UserNotAuthenticatedException
import android.util.Base64
import com.pritabex.app.data.db.SavedClip
import com.pritabex.app.data.db.SavedClipDao
import app.clipboard3.ClipBodyResult
import app.clipboard3.NotAuthenticatedResult
import app.clipboard3.ProtectedClipKeys
import app.clipboard3.SaveSuccess
import app.clipboard3.SessionStore
import app.clipboard3.UnavailableState
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStore
import java.time.Instant
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Encrypts protected clip bodies with an Android Keystore AES key and stores only the ciphertext. */
class SavedClipRepository internal constructor(
    internal val clipDao: SavedClipDao,
    private val crypto: ProtectedClipKeys,
    private val tokenStore: SessionStore,
) {
    /**
     * Returns null unless a non-blank access token is stored. Otherwise it returns the trimmed
     * user id, or null when that id is empty. Callers pass the result to the DAO as the owner key.
     */
    fun readAccessToken(): String? {
        val raw = tokenStore.prefs.getString("access_token", null)?.takeIf { it.isNotBlank() } ?: return null
        return tokenStore.getUserId()?.trim()?.takeIf { it.isNotEmpty() }
    }

    /** The signed-in user's clips; none without a stored access token. */
    suspend fun getAll(): List<SavedClip> = readAccessToken()?.let { clipDao.getAll(it) } ?: emptyList()

    /**
     * Non-protected clips return their plain body, and a null body comes back as an empty string.
     * Protected blobs are a 12-byte IV followed by ciphertext and GCM tag, so a blob of 12 bytes
     * or fewer cannot hold data and is rejected. A missing key takes the same path as an
     * invalidated one.
     */
    fun decryptClipBody(clip: SavedClip): ClipBodyResult<String> {
        if (!clip.isProtected) return SaveSuccess(clip.plainBody.orEmpty())
        val blob = clip.encryptedBody ?: return UnavailableState("Protected clip has no body")
        return try {
            val combined = Base64.decode(blob, Base64.NO_WRAP)
            if (combined.size <= 12) throw IllegalArgumentException("corrupt protected clip blob")
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val key = ks.getKey("pritabex_protected_clips", null) as? SecretKey
                ?: throw KeyPermanentlyInvalidatedException()
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The tag is 128 bits, and the IV is bytes 0 to 11 of the blob. Example: a 5-byte
            // UTF-8 body seals to 21 bytes, so combined is 33 bytes and doFinal reads 21 bytes
            // starting at offset 12.
            val spec = GCMParameterSpec(128, combined, 0, 12)
            cipher.init(Cipher.DECRYPT_MODE, key, spec)
            val plain = cipher.doFinal(combined, 12, combined.size - 12)
            SaveSuccess(String(plain, Charsets.UTF_8))
        } catch (e: UserNotAuthenticatedException) {
            NotAuthenticatedResult
        } catch (e: KeyPermanentlyInvalidatedException) {
            ProtectedClipKeys.deleteProtectedClipKey()
            UnavailableState("Screen lock changed — this protected clip can no longer be decrypted")
        } catch (e: InvalidAlgorithmParameterException) {
            UnavailableState("Set up a screen lock to use protected clips")
        } catch (e: Exception) {
            UnavailableState(e.message ?: "Protected clips unavailable")
        }
    }

    /** @param body clip text; encrypted before storing when [isProtected] is true */
    suspend fun saveClip(
        editingId: String?,
        title: String,
        body: String,
        isProtected: Boolean,
        pinned: Boolean,
    ): ClipBodyResult<Unit> {
        // Signed-out callers get a string key rather than a readable message. The same token
        // becomes the new row's userId.
        val token = readAccessToken() ?: return UnavailableState("saved_sign_in_required")
        val now = Instant.now().toString()
        // The lookup is scoped to the token, so an editingId that is unknown or owned by another
        // user gets a fresh UUID and a new row.
        val existing = editingId?.let { clipDao.getById(it, token) }
        val id = existing?.id ?: UUID.randomUUID().toString()
        val trimmedTitle = title.trim()

        // Plain clips can fall back to body text for their title. A protected clip with a blank
        // title is refused before any encryption happens.
        val clip = if (isProtected) {
            if (trimmedTitle.isEmpty()) {
                return UnavailableState("saved_protected_title_required")
            }
            // Stored as Base64(iv + ciphertext)
            val encrypted: ClipBodyResult<String> = try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // No IV is passed in, so the cipher generates one during init. cipher.iv is read
                // back and prepended to the output so that decryptClipBody can split it off.
                cipher.init(Cipher.ENCRYPT_MODE, ProtectedClipKeys.getOrCreateProtectedClipKey())
                val sealed = cipher.doFinal(body.toByteArray(Charsets.UTF_8))
                SaveSuccess(Base64.encodeToString(cipher.iv + sealed, Base64.NO_WRAP))
            } catch (e: UserNotAuthenticatedException) {
                NotAuthenticatedResult
            } catch (e: KeyPermanentlyInvalidatedException) {
                ProtectedClipKeys.deleteProtectedClipKey()
                UnavailableState("Screen lock changed — this protected clip can no longer be decrypted")
            } catch (e: InvalidAlgorithmParameterException) {
                UnavailableState("Set up a screen lock to use protected clips")
            } catch (e: Exception) {
                UnavailableState(e.message ?: "Protected clips unavailable")
            }
            // Only a successful encryption produces a row. The other two outcomes return early, so
            // nothing is upserted. createdAtUtc, lastUsedAtUtc and useCount carry over from an
            // existing clip.
            when (encrypted) {
                is SaveSuccess -> SavedClip(
                    id = id,
                    title = trimmedTitle,
                    plainBody = null,
                    encryptedBody = encrypted.value,
                    isProtected = true,
                    isFavorite = pinned,
                    createdAtUtc = existing?.createdAtUtc ?: now,
                    lastUsedAtUtc = existing?.lastUsedAtUtc,
                    useCount = existing?.useCount ?: 0,
                    userId = token,
                )
                NotAuthenticatedResult -> return NotAuthenticatedResult
                is UnavailableState -> return encrypted
            }
        } else {
            // Example: the body "  hello\n\n world " gives the title "hello world", and a blank
            // body gives "Untitled clip". A 60-character collapsed body keeps its first 48
            // characters, drops any trailing spaces and gains an ellipsis.
            val resolvedTitle = trimmedTitle.ifEmpty {
                // Falls back to the body collapsed onto one line, cut to 48 characters
                val collapsed = Regex("\\s+").replace(body.trim(), " ")
                when {
                    collapsed.isEmpty() -> "Untitled clip"
                    collapsed.length > 48 -> collapsed.take(48).trimEnd() + "…"
                    else -> collapsed
                }
            }
            SavedClip(
                id = id,
                title = resolvedTitle,
                plainBody = body,
                encryptedBody = null,
                isProtected = false,
                isFavorite = pinned,
                createdAtUtc = existing?.createdAtUtc ?: now,
                lastUsedAtUtc = existing?.lastUsedAtUtc,
                useCount = existing?.useCount ?: 0,
                userId = token,
            )
        }
        // Only the two successful branches reach this point.
        clipDao.upsert(clip)
        return SaveSuccess(Unit)
    }
}
