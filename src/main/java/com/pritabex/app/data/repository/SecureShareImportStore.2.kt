/*
 * Copies content shared into the app into one directory per import under the no-backup files area,
 * encrypting the payload as AES-GCM chunks with a 32-byte key kept in encrypted preferences.
 * storeImport reads the source twice: once to size and hash it, then again to encrypt it into a
 * pending directory that is renamed to the import id only after the payload and JSON metadata are
 * written. Reads, listings and deletes first derive the current scope from the token store and
 * check the metadata against it. Each chunk's associated data covers the whole metadata and the
 * chunk index, so decryption needs the exact metadata used when writing.
 */
package com.pritabex.app.data.repository

import android.content.ContentResolver
import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import android.net.Uri
import auth.TokenStore
import com.google.gson.Gson
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal class SecureShareImportStore(
    context: Context,
    private val tokenStore: TokenStore,
) {
    private val appContext = context.applicationContext
    /**
     * Each import is a subdirectory named by its import id, holding the payload file and
     * metadata.json. Writes in progress use a sibling whose name starts with .pending-, which
     * listing and cleanup skip.
     */
    private val importDir = File(appContext.noBackupFilesDir, "secure-share-imports")
    /**
     * Guards only getImportKey, so two threads cannot each generate and store a different key.
     */
    private val lock = Any()
    private val prefs = lazy {
        // The import key is kept in encrypted preferences, under a master key in the Android
        // keystore, not as plain text beside the encrypted imports.
        EncryptedSharedPreferences.create(
            appContext,
            PREFS_NAME,
            MasterKey.Builder(appContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }
    private val gson = Gson()
    private val random = SecureRandom()

    /**
     * The scope id joins the trimmed account and user ids with a pipe. For example, account a and
     * user u give "a|u". A generation of 0 or below is raised to 1.
     */
    fun currentScope(): ImportScope {
        val foldpairKey = tokenStore.accountId()?.trim().orEmpty()
        val scopeId = tokenStore.userId()?.trim().orEmpty()
        // A null or blank id throws IllegalArgumentException. clearScopeImports relies on this to
        // return without doing anything.
        require(foldpairKey.isNotEmpty() && scopeId.isNotEmpty()) { "Foldpair account is not ready" }
        val generation = synchronized(tokenStore.lock) { tokenStore.sessionGeneration() }
        return ImportScope(
            scopeId = "$foldpairKey|$scopeId",
            generation = generation.coerceAtLeast(1L),
        )
    }

    /**
     * Any MIME type starting with image/ makes an Image import, and a null type makes a File.
     * Images get a fixed label rather than the provider's display name.
     */
    fun importSharedUri(resolver: ContentResolver, uri: Uri): SecureShareImportMetadata {
        // Schemes other than content are rejected before any stream is opened.
        require(uri.scheme.equals("content", ignoreCase = true))
        val type = resolver.getType(uri)
        val kind = if (type?.startsWith("image/") == true) {
            SecureShareImportKind.Image
        } else {
            SecureShareImportKind.File
        }
        val fileName = if (kind == SecureShareImportKind.File) {
            (queryDisplayName(resolver, uri) ?: uri.lastPathSegment ?: "shared_file")
                .sanitizeFileName()
        } else {
            "Shared image"
        }
        return storeImport(
            openStream = { resolver.openInputStream(uri) },
            kind = kind,
            fileName = fileName,
        )
    }

    /**
     * Same as importSharedUri, but the kind is always File, whatever the MIME type.
     */
    fun importSharedFileUri(resolver: ContentResolver, uri: Uri): SecureShareImportMetadata {
        require(uri.scheme.equals("content", ignoreCase = true))
        return storeImport(
            openStream = { resolver.openInputStream(uri) },
            kind = SecureShareImportKind.File,
            fileName = (
                queryDisplayName(resolver, uri)
                    ?: uri.lastPathSegment
                    ?: "shared_file"
            ).sanitizeFileName(),
        )
    }

    /**
     * Only non-File imports of at most 4,194,304 bytes are read whole into memory. File imports
     * must be streamed through openPayloadStream.
     */
    fun readPayloadBytes(metadata: SecureShareImportMetadata): ByteArray {
        require(metadata.kind != SecureShareImportKind.File)
        require(metadata.payloadLength <= MAX_IN_MEMORY_PAYLOAD_BYTES)
        return openPayloadStream(metadata).use { it.readBytes() }
    }

    fun openPayloadStream(metadata: SecureShareImportMetadata): DecryptingInputStream {
        val scope = currentScope()
        metadata.validate(
            nowMs = System.currentTimeMillis(),
            expectedScopeId = scope.scopeId,
            expectedGeneration = scope.generation,
        )
        val directory = resolveImportFile(metadata.importId)
        // The caller's metadata must equal the stored metadata.json. Metadata that differs in any
        // field is refused before any decryption starts.
        require(readMetadata(directory) == metadata)
        // The returned stream holds the open payload file, so the caller must close it.
        return DecryptingInputStream(
            store = this,
            input = BufferedInputStream(FileInputStream(File(directory, PAYLOAD_FILE_NAME))),
            metadata = metadata,
            key = getImportKey(),
        )
    }

    /**
     * Ids that fail the format check are dropped before any disk access. Results come from
     * listImports, so unknown or out-of-scope ids are simply absent and the order is newest first.
     */
    fun findImportsByIds(importIds: Collection<String>): List<SecureShareImportMetadata> {
        val requestedIds = importIds.filter { it.isValidImportId() }.toSet()
        if (requestedIds.isEmpty()) return emptyList()
        return listImports().filter { it.importId in requestedIds }
    }

    fun listImports(): List<SecureShareImportMetadata> {
        val scope = currentScope()
        val nowMs = System.currentTimeMillis()
        return importDir.listFiles()
            .orEmpty()
            .asSequence()
            .filter { it.isDirectory && !it.name.startsWith(".pending-") }
            .mapNotNull { directory ->
                runCatching {
                    readMetadata(directory).also { metadata ->
                        metadata.validate(
                            nowMs = nowMs,
                            expectedScopeId = scope.scopeId,
                            expectedGeneration = scope.generation,
                        )
                        // This ties the metadata to its directory, so a metadata.json copied
                        // elsewhere is not listed under another id.
                        require(metadata.importId == directory.name)
                    }
                }.getOrNull()
            }
            .distinctBy { it.importId }
            .sortedByDescending { it.createdAtUnixMs }
            .toList()
    }

    fun deleteImport(metadata: SecureShareImportMetadata) {
        val scope = currentScope()
        metadata.validateForCleanup(
            expectedScopeId = scope.scopeId,
            expectedGeneration = scope.generation,
        )
        val directory = resolveImportFile(metadata.importId)
        // A directory that is already gone counts as deleted. Otherwise the stored metadata must
        // match and the recursive delete must succeed, or IllegalArgumentException is thrown.
        if (!directory.exists()) return
        require(readMetadata(directory) == metadata)
        require(directory.deleteRecursively())
    }

    fun clearScopeImports() {
        // Matching is by scopeId only, so directories from every generation of the current scope
        // are removed. Unreadable metadata and failed deletes are passed over.
        val scopeId = runCatching { currentScope().scopeId }.getOrNull() ?: return
        importDir.listFiles()
            .orEmpty()
            .filter { it.isDirectory && !it.name.startsWith(".pending-") }
            .filter { directory ->
                readMetadataOrNull(directory)?.scopeId == scopeId
            }
            .forEach { directory -> directory.deleteRecursively() }
    }

    fun encryptChunk(
        plaintext: ByteArray,
        metadata: SecureShareImportMetadata,
        chunkIndex: Int,
        key: ByteArray,
    ): EncryptedChunk {
        // Each chunk gets a fresh random 12-byte nonce and a 128-bit tag, so the ciphertext is the
        // plaintext length plus 16 bytes.
        val nonce = ByteArray(12)
        random.nextBytes(nonce)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        // Decryption must rebuild identical associated data from the same metadata and chunk
        // index, or the tag check fails.
        cipher.updateAAD(associatedData(metadata, chunkIndex))
        return EncryptedChunk(nonce, cipher.doFinal(plaintext))
    }

    fun storeImport(
        openStream: () -> InputStream?,
        kind: SecureShareImportKind,
        fileName: String?,
    ): SecureShareImportMetadata {
        val scope = currentScope()
        // The first pass only counts and hashes. It enforces the 1 GiB cap and rejects empty
        // content before anything is written.
        val digest = openStream()?.use { input -> input.computeDigest() }
            ?: throw IllegalArgumentException("The shared item cannot be opened")
        val nowMs = System.currentTimeMillis()
        // chunkCount rounds up. A 2,500,000-byte payload gives (2,500,000 + 1,048,575) / 1,048,576
        // = 3 chunks, with 402,848 bytes in the last one. Expiry is creation time plus 600,000 ms,
        // and fileName is kept only for File imports.
        val metadata = SecureShareImportMetadata(
            version = 1,
            importId = UUID.randomUUID().toString().lowercase(Locale.ROOT),
            scopeId = scope.scopeId,
            generation = scope.generation,
            createdAtUnixMs = nowMs,
            expiresAtUnixMs = nowMs + IMPORT_TTL_MS,
            kind = kind,
            fileName = fileName.takeIf { kind == SecureShareImportKind.File },
            payloadLength = digest.length,
            payloadSha256 = digest.sha256,
            chunkSize = CHUNK_SIZE,
            chunkCount = (
                (digest.length + CHUNK_SIZE - 1) /
                    CHUNK_SIZE
                ).toInt(),
        )
        // The metadata is checked with the same validate used on read before any file is created,
        // so a record that would later be rejected is never written.
        metadata.validate(
            nowMs = nowMs,
            expectedScopeId = scope.scopeId,
            expectedGeneration = scope.generation,
        )
        importDir.mkdirs()
        // A random pending name keeps concurrent imports apart until each is renamed to its own
        // id.
        val temporaryDirectory = File(importDir, ".pending-${UUID.randomUUID()}")
        require(temporaryDirectory.mkdirs())
        try {
            val payloadFile = File(temporaryDirectory, PAYLOAD_FILE_NAME)
            (openStream() ?: throw IllegalArgumentException("The shared item cannot be opened")).use { input ->
                BufferedOutputStream(FileOutputStream(payloadFile)).use { output ->
                    DataOutputStream(output).use { data ->
                        var totalBytes = 0L
                        var chunkIndex = 0
                        val plaintext = ByteArray(CHUNK_SIZE)
                        while (true) {
                            var bytesInChunk = 0
                            // The buffer is filled completely unless the stream ends, so every
                            // chunk but the last is exactly CHUNK_SIZE bytes. This matches
                            // chunkCount. A zero-byte read just tries again.
                            while (bytesInChunk < plaintext.size) {
                                val read = input.read(
                                    plaintext,
                                    bytesInChunk,
                                    plaintext.size - bytesInChunk,
                                )
                                if (read < 0) break
                                if (read != 0) bytesInChunk += read
                            }
                            // Reaching the end of the stream with nothing buffered ends the loop,
                            // so no empty trailing chunk is written.
                            if (bytesInChunk == 0) break
                            // A 1,048,576-byte chunk becomes a record of 4 + 12 + 1,048,592 bytes.
                            val chunk = encryptChunk(
                                plaintext = plaintext.copyOf(bytesInChunk),
                                metadata = metadata,
                                chunkIndex = chunkIndex,
                                key = getImportKey(),
                            )
                            // Each record: ciphertext length, 12-byte nonce, ciphertext with GCM tag.
                            data.writeInt(chunk.ciphertextAndTag.size)
                            data.write(chunk.nonce)
                            data.write(chunk.ciphertextAndTag)
                            totalBytes += bytesInChunk
                            chunkIndex++
                        }
                        // The second read must give the same byte total and chunk count as the
                        // digest pass, so content whose length changed between the two reads
                        // aborts the import.
                        require(totalBytes == metadata.payloadLength && chunkIndex == metadata.chunkCount)
                    }
                }
            }
            // Metadata is written after the payload is complete, so a finished directory always
            // holds both files.
            File(temporaryDirectory, METADATA_FILE_NAME).writeText(
                gson.toJson(metadata),
                Charsets.UTF_8,
            )
            // The rename makes the import visible to listImports in one step. If it fails, the
            // catch below removes the pending directory.
            require(temporaryDirectory.renameTo(resolveImportFile(metadata.importId)))
            return metadata
        } catch (error: Throwable) {
            // Any Throwable removes the partial pending directory and is then rethrown unchanged.
            temporaryDirectory.deleteRecursively()
            throw error
        }
    }

    fun readMetadata(directory: File): SecureShareImportMetadata {
        // A missing metadata.json throws from readText, and JSON that fails to parse throws from
        // Gson.
        require(directory.isDirectory)
        return gson.fromJson(
            File(directory, METADATA_FILE_NAME).readText(Charsets.UTF_8),
            SecureShareImportMetadata::class.java,
        )
    }

    fun readMetadataOrNull(directory: File): SecureShareImportMetadata? {
        return runCatching { readMetadata(directory) }.getOrNull()
    }

    /**
     * Beyond the id format check, the resolved file's canonical parent must equal importDir, so
     * any id that resolves outside it is refused.
     */
    fun resolveImportFile(importId: String): File {
        require(importId.isValidImportId())
        val file = File(importDir, importId)
        require(file.parentFile?.canonicalFile == importDir.canonicalFile)
        return file
    }

    fun getImportKey(): ByteArray = synchronized(lock) {
        // The key is generated once on first use and reused afterwards. A stored value that does
        // not decode to 32 bytes throws IllegalArgumentException.
        val stored = prefs.value.getString(KEY_IMPORT_KEY, null)
        if (stored != null) {
            return@synchronized Base64.getDecoder().decode(stored).also { require(it.size == 32) }
        }
        val generated = ByteArray(32)
        random.nextBytes(generated)
        // commit writes synchronously and must return true, or IllegalStateException is thrown.
        // The key is therefore never returned unless it has been persisted.
        check(
            prefs.value.edit()
                .putString(KEY_IMPORT_KEY, Base64.getEncoder().encodeToString(generated))
                .commit(),
        )
        generated
    }

    companion object {
        private const val PREFS_NAME = "secure_share_imports"
        private const val KEY_IMPORT_KEY = "import_key"
        private const val PAYLOAD_FILE_NAME = "payload"
        private const val METADATA_FILE_NAME = "metadata.json"
        /**
         * The chunk size is 1 MiB, the total payload cap is 1 GiB, the in-memory limit is 4 MiB,
         * and the time to live is 10 minutes.
         */
        private const val CHUNK_SIZE = 1048576
        private const val MAX_PAYLOAD_BYTES = 1073741824L
        private const val MAX_IN_MEMORY_PAYLOAD_BYTES = 4194304L
        private const val IMPORT_TTL_MS = 600000L

        // Binds every metadata field and the chunk index to the chunk's GCM tag.
        fun associatedData(metadata: SecureShareImportMetadata, chunkIndex: Int): ByteArray {
            // Strings are length-prefixed so neighbouring fields cannot run into each other. For
            // example, scope "ab" with id "c" encodes differently from scope "a" with id "bc". A
            // null fileName encodes the same as an empty one.
            val bytes = ByteArrayOutputStream()
            val data = DataOutputStream(bytes)
            data.write("pritabex-share-import-v1".toByteArray(Charsets.UTF_8))
            data.writeLengthPrefixed(metadata.scopeId)
            data.writeLong(metadata.generation)
            data.writeLengthPrefixed(metadata.importId)
            data.writeLengthPrefixed(metadata.kind.name)
            data.writeLengthPrefixed(metadata.fileName ?: "")
            data.writeLong(metadata.createdAtUnixMs)
            data.writeLong(metadata.expiresAtUnixMs)
            data.writeLong(metadata.payloadLength)
            data.writeLengthPrefixed(metadata.payloadSha256)
            data.writeInt(metadata.chunkSize)
            data.writeInt(metadata.chunkCount)
            data.writeInt(chunkIndex)
            data.flush()
            return bytes.toByteArray()
        }

        fun InputStream.computeDigest(): ContentDigest {
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(CHUNK_SIZE)
            var totalBytes = 0L
            while (true) {
                // Zero-byte reads are skipped without counting. The limit is checked after each
                // read, so content past 1 GiB is rejected mid-stream.
                val read = read(buffer)
                if (read < 0) break
                if (read != 0) {
                    totalBytes += read
                    require(totalBytes <= MAX_PAYLOAD_BYTES)
                    digest.update(buffer, 0, read)
                }
            }
            require(totalBytes > 0L)
            // Each byte becomes two lowercase hex digits, giving a 64-character string.
            val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
            return ContentDigest(totalBytes, sha256)
        }

        fun queryDisplayName(resolver: ContentResolver, uri: Uri): String? {
            // A failed query, missing column or empty cursor all yield null, so callers fall back
            // to the last path segment.
            return runCatching {
                resolver.query(uri, null, null, null, null)?.use { cursor ->
                    val columnIndex = cursor.getColumnIndex("_display_name")
                    if (cursor.moveToFirst() && columnIndex >= 0) cursor.getString(columnIndex) else null
                }
            }.getOrNull()
        }

        /**
         * Writes a 4-byte big-endian length of the UTF-8 bytes, followed by the bytes themselves.
         */
        fun DataOutputStream.writeLengthPrefixed(value: String) {
            val bytes = value.toByteArray(Charsets.UTF_8)
            writeInt(bytes.size)
            write(bytes)
        }
    }
}
