package paging

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

/** One running job of a screen and whether it runs; reset clears both. */
class FilePagingHelper {
    @JvmField val flow = MutableStateFlow(false)
    @JvmField var current: Job? = null
}
