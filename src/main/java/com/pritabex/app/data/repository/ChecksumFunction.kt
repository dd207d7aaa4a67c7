/*
 * A single function object that picks one of many small behaviours by the `kind` given at
 * construction. The behaviours are validity predicates, key selectors, byte-to-hex formatters,
 * notification spec builders, a Sentry reporter and a cancel action for the manual transfer queue.
 * Each branch casts its argument to the type it expects, so passing another type throws
 * ClassCastException. Apart from `kind`, an instance holds no state, so one instance can be reused
 * for any number of calls.
 */
package com.pritabex.app.data.repository

import android.content.Context
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.model.BrowseStatus
import com.pritabex.app.data.model.ClipboardRecentApply
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import com.pritabex.app.data.model.ManualTransferDto
import io.sentry.Sentry
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import androidx.work.WorkManager
import app.clipboard.ContactClipboardHistoryView as RecordHolder
import app.clipboard2.NamedQueueTask as ExecutorTask
import app.clipboard2.PushNotificationSpec as NotificationSpec
import app.clipboard2.WorkEnqueuer as CancellableOperation

/**
 * Any `kind` without its own branch, negative or above 28, falls through to the final else branch.
 */
class ChecksumFunction(val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                value as ManualTransferDto
                // True when the transfer's status is not in the excluded set.
                return !TransferStatusSets.EXCLUDED_STATUSES.contains(value.status)
            }
            1 -> {
                value as RecordHolder
                return value.record.offerId
            }
            2 -> {
                val id = value as String
                val blank = id.isBlank()
                var valid = false
                // Non-blank, at most 128 chars and free of control characters
                if (!blank && id.length <= 128) {
                    for (i in 0 until id.length) {
                        val ch = id[i]
                        // Rejects characters U+0000 to U+001F and DEL. At this point `valid` is
                        // still false, so "ab\tc" yields false at the tab, and a 129-character id
                        // yields false without being scanned.
                        if (ch < ' ' || ch == '\u007f') {
                            return valid
                        }
                    }
                    valid = true
                }
                return valid
            }
            3 -> {
                val id = value as String
                // Builds the file-offer notification and uses the given id as its second argument.
                return NotificationSpec(
                    "contact_file_offer", id, "File offer from a contact",
                    "Open Sharelane to accept or decline", "files", "new_files",
                    titleResId = com.foldpair.app.R.string.notif_contact_file_offer_title,
                    bodyResId = com.foldpair.app.R.string.notif_contact_offer_body
                )
            }
            4 -> {
                // Masking with 0xff maps negative bytes into 0..255, so byte -1 gives "ff" and
                // byte 10 gives "0a".
                return "%02x".format((value as Byte).toInt() and 0xff)
            }
            5 -> {
                // toString(16) yields one digit below 16, so padStart is needed: byte 10 becomes
                // "a", then "0a", then "0A".
                val hex = ((value as Byte).toInt() and 0xff).toString(16)
                return hex.padStart(2, '0').uppercase()
            }
            6 -> {
                value as Throwable
                // The result is null when the throwable has no cause.
                return value.cause
            }
            7 -> {
                val message = value as String?
                try {
                    // A null message is sent as an empty string, and any exception from reporting
                    // is swallowed, so this branch always returns Unit.
                    Sentry.withScope { Sentry.captureMessage(message.orEmpty()) }
                } catch (e: Exception) {
                }
                return Unit
            }
            8 -> {
                return (value as Map.Entry<*, *>).key
            }
            9 -> {
                return (value as Map.Entry<*, *>).key
            }
            10 -> {
                // Multiplies in Long, so 3 becomes 1500 and large inputs cannot overflow Int.
                return (value as Int) * 500L
            }
            11 -> {
                return "%02x".format((value as Byte).toInt() and 0xff)
            }
            12 -> {
                // Only checks the type; the result is always Unit.
                value as BrowseStatus
                return Unit
            }
            13 -> {
                return "%02X".format((value as Byte).toInt() and 0xff)
            }
            14 -> {
                val file = value as File
                val matches: Boolean
                // Only directories qualify, and only those whose names lack the ".pending-"
                // prefix; plain files always give false.
                if (file.isDirectory) {
                    val name = file.name
                    matches = !name.startsWith(".pending-")
                } else {
                    matches = false
                }
                return matches
            }
            15 -> {
                value as SecureShareImportMetadata
                return value.importId
            }
            16 -> {
                return "%02x".format((value as Byte).toInt() and 0xff)
            }
            17 -> {
                val byte = value as Byte
                // Java's Formatter renders a negative Byte unsigned for %x, so this matches the
                // masked branches: -1 gives "ff".
                return "%02x".format(byte)
            }
            18 -> {
                val byte = value as Byte
                return "%02x".format(byte)
            }
            19 -> {
                // Only checks that the value is an Int; the result is Unit.
                value as Int
                return Unit
            }
            20 -> {
                return "%02X".format((value as Byte).toInt() and 0xff)
            }
            21 -> {
                value as ClipboardRecentApply
                return value.eventId
            }
            22 -> {
                value as ContactClipboardOfferResponse
                // Applies the same length and control-character rule as kind 2, here to the offer
                // id.
                val blank = value.offerId.isBlank()
                var valid = false
                // Non-blank, at most 128 chars and free of control characters
                if (!blank && value.offerId.length <= 128) {
                    val offerId = value.offerId
                    for (i in 0 until offerId.length) {
                        val ch = offerId[i]
                        if (ch < ' ' || ch == '\u007f') {
                            return valid
                        }
                    }
                    valid = true
                }
                return valid
            }
            23 -> {
                value as ContactClipboardOfferResponse
                return value.offerId
            }
            24 -> {
                value as ContactClipboardOfferResponse
                return NotificationSpec(
                    "contact_clipboard_offer", value.offerId,
                    "Clipboard item from a contact", "Open Sharelane to view", "clipboard", "clipboard",
                    titleResId = com.foldpair.app.R.string.notif_contact_clip_title,
                    bodyResId = com.foldpair.app.R.string.notif_open_to_view
                )
            }
            25 -> {
                val operation = value as CancellableOperation
                // A new generation invalidates callbacks of the running operation
                val generation = ++operation.generation
                // The pending result and the in-progress flag are cleared before the cancel is
                // scheduled, not after it runs.
                operation.pendingResult = null
                operation.inProgress = false
                val runner = operation.queue
                val completion: (Any?) -> Any? = { operation.finishGeneration(generation) }
                // The non-null assertion throws NullPointerException when the queue has no
                // executor service.
                val backgroundExecutor: Executor = (runner.executorService as ExecutorService?)!!
                val callbackExecutor = runner.callbackExecutor as Executor?
                val context = runner.context as Context?
                val contextAction = { (if (context != null) WorkManager.getInstance(context) else WorkManager.getInstance()).cancelUniqueWork("pritabex_manual_transfer_queue") }
                val callbackAdapter = completion
                // The cancel is handed to the background executor, so this branch returns Unit
                // without waiting for it.
                backgroundExecutor.execute(ExecutorTask(0, contextAction, "cancel", callbackExecutor, callbackAdapter))
                return Unit
            }
            26 -> {
                value as CachedDevice
                return value.deviceId
            }
            27 -> {
                val text = value as String
                // Prefixes the text with its length: "abc" becomes "3:abc". Joined encodings stay
                // distinct, so "ab" then "c" gives "2:ab1:c" while "a" then "bc" gives "1:a2:bc".
                return "${text.length}:$text"
            }
            28 -> {
                return "%02x".format((value as Byte).toInt() and 0xff)
            }
            else -> {
                // Reached for every unmatched kind, which must then receive a
                // ClipboardRecentEvent.
                value as ClipboardRecentEvent
                return value.id
            }
        }
    }
}
