package com.pritabex.app.data.repository

import kotlin.jvm.internal.Ref

internal class OutboxBundleLookup(
    private val owner: BatchRepository,
    private val bundleRef: Ref.ObjectRef<ManualTransferBatchMarker>
) {
    suspend operator fun invoke(): Any? {
        // Throws if the ref's element is still null; it must be set before invoking.
        val key = bundleRef.element!!.buildKey()
        return owner.outboxDao.getByBundleId(key)
    }
}
