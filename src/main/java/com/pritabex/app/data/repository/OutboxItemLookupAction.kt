/*
 * Suspend function that loads one outbox item by id from the repository's DAO, giving null when
 * none matches.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.db.OutboxItem

internal class OutboxItemLookupAction(
    private val repository: BatchRepository,
    private val itemId: String
) : suspend () -> OutboxItem? {
    override suspend operator fun invoke() = repository.outboxDao.getById(itemId)
}
