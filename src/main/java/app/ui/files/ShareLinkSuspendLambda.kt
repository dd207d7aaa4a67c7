/*
 * A suspend action whose kind selects the work. Kind 0 refreshes the contacts snapshot and runs
 * action task 0 inside the operation's session. Any other kind revokes the share link named by the
 * input string.
 */
package app.ui.files

import com.pritabex.app.data.repository.SnapshotRefreshResult
import java.time.Instant

class ShareLinkSuspendLambda(
    private val owner: FilesViewModel,
    private val input: Any,
    private val kind: Int,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? =
        when (kind) {
            0 -> {
                // The snapshot is fetched before the operation runs; the operation only applies it.
                val result: SnapshotRefreshResult = owner.contactsRepository.refreshSnapshot(Instant.now().toString())
                owner.runWithSession((input as FileUiOperation)) {
                    FilesActionTask(0, owner, result).invoke()
                }
                Unit
            }
            else -> owner.revokeShareLink(input as String)
        }
}
