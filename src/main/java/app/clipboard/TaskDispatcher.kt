/*
 * Runs one deferred action on a single receiver as a zero-argument function, with kind picking the
 * action. Several kinds call a supplier and cast its value to Result, and some force encrypted
 * preferences to load. Others clear session data, delete a cache file, close a response body,
 * build encrypted stores, derive a grant or fire UI callbacks. Any unlisted kind falls through to
 * the CallbackFunction branch.
 */
package app.clipboard

import kotlinx.coroutines.ensureActive
import app.clipboard3.toGrant
import android.widget.Toast
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.foldpair.app.R
import com.pritabex.app.data.repository.AccountSessionRepository
import com.pritabex.app.data.repository.FileApprovalRepository
import com.pritabex.app.data.repository.ProtectedShareLinkStore
import com.pritabex.app.data.repository.SecureShareImportStore
import com.pritabex.app.service.NotificationCopyActivity
import app.ui.devices.CallbackFunction
import app.ui.devices.DevicesViewModel
import java.io.File
import kotlin.coroutines.CoroutineContext
import okhttp3.ResponseBody

class TaskDispatcher(
    private val receiver: Any?,
    private val kind: Int
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        // Throws ClassCastException if the supplier returns anything but a Result; kinds 3, 4, 6
        // and 14 behave the same way.
        0 -> (receiver as () -> Any?).invoke() as Result<*>
        1 -> {
            val result = (receiver as ContactClipboardApplyJournalRepository).prefs()
            // Reading all entries forces the encrypted preferences to load.
            result.getOrNull()?.all
            result
        }
        2 -> {
            (receiver as CoroutineContext).ensureActive()
            true
        }
        3 -> (receiver as () -> Any?).invoke() as Result<*>
        4 -> (receiver as () -> Any?).invoke() as Result<*>
        5 -> {
            // Does the same load-forcing read as kind 1, but for the trust store.
            val result = (receiver as ContactTrustStore).preferences
            result.getOrNull()?.all
            result
        }
        6 -> (receiver as () -> Any?).invoke() as Result<*>
        11 -> {
            val repository = receiver as AccountSessionRepository
            val logger = repository.auditLogger
            // Empties the log while holding the logger's monitor, then drops the published
            // identity.
            synchronized(logger) {
                logger.entries.clear()
            }
            repository.publishedIdentity.set(null)
            Unit
        }
        12 -> {
            val file = receiver as File
            // Directories and other non-files are refused before anything is deleted.
            if (file.exists() && !file.isFile) {
                throw IllegalStateException("Refusing non-file incoming cache entry")
            }
            // The length is measured before deletion; a missing file yields 0 and skips the
            // delete, so the result is the size the file had.
            val length = file.length()
            if (file.exists() && !file.delete()) {
                throw IllegalStateException("Incoming cache deletion failed")
            }
            length
        }
        13 -> {
            (receiver as () -> Any?).invoke()
            Unit
        }
        14 -> (receiver as () -> Any?).invoke() as Result<*>
        15 -> {
            val result = (receiver as FileApprovalRepository).preferences()
            result.getOrNull()?.all
            result
        }
        16 -> {
            (receiver as ResponseBody?)?.close()
            Unit
        }
        17 -> {
            val store = receiver as SecureShareImportStore
            // Builds an AES256-GCM master key and returns a newly created encrypted preferences
            // file; kind 18 does the same for a different file.
            val key = MasterKey.Builder(store.context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            EncryptedSharedPreferences.create(
                store.context,
                "pritabex_secure_share_import_key_v1",
                key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }
        18 -> {
            val store = receiver as ProtectedShareLinkStore
            val key = MasterKey.Builder(store.context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            EncryptedSharedPreferences.create(
                store.context,
                "pritabex-share-link-e2e-v1",
                key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }
        19 -> (receiver as app.clipboard2.ClipboardSyncer).tokenStore.validSessionOf()
            ?.takeIf { !it.accessToken.isNullOrBlank() }
            ?.toGrant()
        20 -> {
            val activity = receiver as NotificationCopyActivity
            // Records the failure before showing the long toast.
            activity.captureFailure("notification_copy_failed")
            Toast.makeText(activity, R.string.notification_copy_failed, Toast.LENGTH_LONG).show()
            Unit
        }
        25 -> {
            (receiver as DevicesViewModel).resumePendingApproval()
            Unit
        }
        else -> {
            (receiver as CallbackFunction).invoke(true)
            Unit
        }
    }
}
