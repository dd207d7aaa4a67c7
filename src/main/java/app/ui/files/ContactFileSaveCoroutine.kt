/*
 * Saves an accepted contact file in the background under the owner's identity, holding a
 * foreground transfer lease while it runs if a Context was given. run() checks auth, takes the
 * lease, asks the file repository for the file and passes it to onResult through runIfAuth; the
 * finally block releases the lease on success, failure or cancellation.
 */
package app.ui.files

import android.content.Context
import app.clipboard2.LeaseHelper
import java.io.File
import java.util.concurrent.CancellationException
import app.clipboard2.ForegroundTransferLease
import app.clipboard3.AuthSessionSnapshot

class ContactFileSaveCoroutine(
    private val viewModel: FilesViewModel,
    private val owner: AuthSessionSnapshot,
    private val context: Context?,
    private val fileName: String,
    private val offerId: String,
    private val appContext: Context?,
    private val onResult: (File?) -> Unit
) {
    suspend fun run() {
        // Set only inside the context branch below, so a null context means no lease is taken and
        // nothing needs releasing.
        var lease: ForegroundTransferLease? = null
        try {
            val tokenStore = viewModel.tokenStore
            tokenStore.runWithIdentity {
                tokenStore.requireAuth(owner)
                context?.let {
                    lease = LeaseHelper.acquireLease(it, tokenStore, owner, fileName)
                }
                val file = viewModel.fileRepository.processInBackground(offerId, owner)
                // Auth is checked again here, after the slow repository call, rather than relying
                // only on the check made before it.
                tokenStore.runIfAuth(owner) {
                    onResult(file)
                }
            }
        } catch (t: CancellationException) {
            throw t
        } finally {
            lease?.let { heldLease ->
                val contextToUse = context
                if (contextToUse != null) {
                    LeaseHelper.stopTransfer(contextToUse, heldLease)
                }
            }
        }
    }
}
