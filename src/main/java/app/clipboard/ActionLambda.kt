package app.clipboard

import kotlinx.coroutines.Job
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.repository.RemoteFetchProgress
import app.ui.sharedfolder.BrowseViewModel

/**
 * Dispatches on kind. Each kind reads owner, value and extra as its own fixed types, so a
 * constructor must pass them in the order that kind's branch casts them. A mismatch fails with
 * ClassCastException only when invoked.
 */
class ActionLambda(private val owner: Any?, private val value: Any?, private val extra: Any?, private val kind: Int) : (Any?) -> Any? {

        override fun invoke(p1: Any?): Any? {
            when (kind) {
                17 -> {
                    val job = owner as Job?
                    val vm = value as BrowseViewModel
                    val entry = extra as BrowseEntry
                    // The download reports the bytes written so far; the entry gives the total.
                    val progress = RemoteFetchProgress(p1 as Long, entry.sizeBytes)
                    // Progress only counts while the fetch job is alive and the entry is still open.
                    if (job != null && job.isActive && vm.currentPath == entry.path) {
                        vm.progressState.value = progress
                    }
                    return Unit
                }
                else -> throw IllegalArgumentException("kind $kind")
            }
        }
    }
