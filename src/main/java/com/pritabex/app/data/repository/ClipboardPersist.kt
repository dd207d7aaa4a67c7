package com.pritabex.app.data.repository

/** The save SyncEventQueue runs once for each batch of collapsed signals. */
fun interface ClipboardPersist {
    suspend fun save()
}
