/*
 * Keeps the locals of RemoteBrowseRepository.browseAccessibleFolders across a suspension,
 * including a bundle request, keys, a repository entry and a live iterator. This lets the loop
 * pick up where it paused.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.jvm.internal.ContinuationImpl
import model.BundleRequest

internal class IteratorContinuation(
    private val owner: RemoteBrowseRepository,
    completion: ContinuationImpl
) : ContinuationImpl(completion) {
    var source: RemoteBrowseRepository? = null
    var handle: BundleRequest? = null
    var key: String? = null
    var entry: RepositoryBase? = null
    var iterator: Iterator<*>? = null
    var currentKey: String? = null
    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sign bit tells the suspend function that it is resuming
        this.label = this.label or Int.MIN_VALUE
        // The first argument is passed as null, and the saved state comes from this continuation.
        return owner.browseAccessibleFolders(null, this)
    }
}
