/*
 * Bundles a target, an argument and a flag into a no-argument function whose action is picked by
 * classId: showing copy feedback toasts, replacing scheduled transfer work, or checking a browse
 * session. The target and argument are cast to the types each case expects, so a caller must pair
 * them with the matching classId.
 */
package com.pritabex.app.data.repository

import android.content.Context
import android.widget.Toast
import androidx.work.WorkManager
import app.clipboard3.AuthSessionSnapshot as AuthAccount
import app.clipboard2.NotificationCopyFeedback
import app.clipboard2.SyncScheduler
import com.foldpair.app.R
import com.pritabex.app.service.NotificationCopyActivity
import java.util.UUID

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
     * Sets the same fields as the other constructor with flag and argument swapped, so callers can
     * pass them in either order.
     */
    constructor(target: Any?, flag: Boolean, argument: Any?, classId: Int) {
        this.classId = classId
        this.target = target
        this.flag = flag
        this.argument = argument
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

            // When flag is false, the unconfirmed copy is reported as a failure and a second,
            // pending toast follows.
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

        else -> error("classId $classId is not built by any caller")
    }
}
