package com.pritabex.app.data.repository

import android.content.Context
import android.widget.Toast
import androidx.work.WorkManager
import app.clipboard3.AuthSessionSnapshot as AuthAccount
import auth.TextSource
import app.clipboard2.NotificationCopyFeedback
import app.clipboard2.SyncScheduler
import com.foldpair.app.R
import com.pritabex.app.service.NotificationCopyActivity
import java.util.UUID

/**
 * One thunk serves several actions. classId picks the branch, and target, argument and flag are
 * cast to that branch's types. Any id outside 0 to 4 takes the text branch.
 */
class DeferredActionThunk : () -> Any? {
    private val classId: Int
    private val target: Any?
    private val argument: Any?
    private val flag: Boolean

    constructor(target: Any?, argument: Any?, flag: Boolean, classId: Int) {
        this.classId = classId
        this.target = target
        this.argument = argument
        this.flag = flag
    }

    /**
     * Same fields as the first constructor, with flag and argument swapped so both overloads can
     * exist.
     */
    constructor(target: Any?, flag: Boolean, argument: Any?, classId: Int) {
        this.classId = classId
        this.target = target
        this.flag = flag
        this.argument = argument
    }

    /**
     * Always builds the account-switch action (classId 1).
     */
    constructor(flag: Boolean, argument: String?, target: AccountFilesRepository) {
        this.classId = 1
        this.flag = flag
        this.argument = argument
        this.target = target
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (classId) {
        4 -> {
            val plainFallback = target as NotificationCopyFeedback
            val activity = argument as NotificationCopyActivity

            if (plainFallback.showPlainFallbackNotice) {
                Toast.makeText(
                    activity,
                    R.string.clipboard_plain_fallback_copied,
                    Toast.LENGTH_LONG
                ).show()
            }

            // A false flag means the copy was not confirmed, so a failure is recorded and a
            // pending notice is shown after any plain-fallback notice.
            if (!flag) {
                activity.captureFailure("notification_copy_unconfirmed")
                Toast.makeText(activity, R.string.clipboard_ack_pending, Toast.LENGTH_LONG)
                    .show()
            }

            Unit
        }

        3 -> {
            val appContext = target as Context
            val workId = argument as UUID
            // Replaces the already enqueued work with a rebuilt request.
            WorkManager.getInstance(appContext)
                .updateWork(SyncScheduler.buildManualTransfer(flag, workId))
        }

        2 -> {
            val repo = target as RemoteBrowseRepository
            val account = argument as AuthAccount
            repo.requireValidSession(account, flag)

            Unit
        }

        1 -> {
            val repo = target as AccountFilesRepository
            val clipboardSessionId = argument as String?
            var accepted = true
            // Switching to a different id clears the file list first, while the same id keeps it.
            // A null id or false flag resets the account, clears the files and returns false.
            if (flag && clipboardSessionId != null) {
                if (repo.currentAccountId != clipboardSessionId) {
                    repo.filesFlow.value = emptyList()
                }
                repo.currentAccountId = clipboardSessionId
            } else {
                repo.currentAccountId = null
                repo.filesFlow.value = emptyList()
                accepted = false
            }

            accepted
        }

        0 -> {
            val repo = target as AccountFilesRepository
            val entries = argument as List<Nothing>
            repo.entriesFlow.value = entries
            // flag records whether the entry list is complete.
            repo.entriesCompleteFlow.value = flag

            Unit
        }

        else -> {
            val text = target as TextSource
            val contacts = flag
            val currentChatUserId = argument as Lazy<*>
            // Non-empty text wins. Otherwise the lazy value is read only when flag is set, else
            // the result is null.
            text.text?.takeIf { it.isNotEmpty() }
                ?: (if (contacts) currentChatUserId.value as String? else null)
        }
    }
}
