/*
 * Keeps the state of a suspended owner.offerInstallationKeysIfNeededInternal call: the repository,
 * a collection, an iterator over it and the current offer. Holding the iterator lets iteration
 * continue from the element it had reached.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ContactClipboardOfferResponse
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ContactOfferContinuation(
    @JvmField val owner: ContactClipboardRepository,
    completion: ContinuationImpl?,
) : ContinuationImpl(completion) {
    @JvmField var self: ContactClipboardRepository? = null

    @JvmField var items: Collection<*>? = null

    @JvmField var iterator: Iterator<*>? = null

    @JvmField var offer: ContactClipboardOfferResponse? = null

    @JvmField var result: Any? = null

    @JvmField var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        this.label = label or Int.MIN_VALUE
        // The ordinary argument goes in as null, so only the fields above carry values across the
        // suspension.
        return owner.offerInstallationKeysIfNeededInternal(null, this)
    }
}
