package com.pritabex.app.data.db

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.data.queries.ContactKeyRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun open(): AppDatabase = Room.databaseBuilder(context, AppDatabase::class.java, "pritabex.db").build()

    @Test
    fun savedClipsAreKeptPerAccountAcrossReopenAndSignOutClearsOnlyTheSessionsAccount() = runBlocking(Dispatchers.IO) {
        val db = open()
        val clips = db.savedClipDao()
        clips.upsert(SavedClip("a", "A", "alpha", null, false, createdAtUtc = "2026-01-01T00:00:00Z", userId = "u1"))
        clips.upsert(SavedClip("b", "B", "beta", null, false, createdAtUtc = "2026-01-02T00:00:00Z", userId = "u1"))
        clips.upsert(SavedClip("c", "C", "gamma", null, false, createdAtUtc = "2026-01-03T00:00:00Z", userId = "u2"))
        clips.setFavorite("a", "u1", true)
        clips.setFavorite("c", "u1", true)
        db.close()

        val reopened = open()
        assertEquals(listOf("a", "b"), reopened.savedClipDao().getAll("u1").map { it.id })
        assertEquals(false, reopened.savedClipDao().getById("c", "u2")!!.isFavorite)

        reopened.clearSessionCachesPreservingContactSecurity(ContactKeyRequest(" u1 "))
        assertEquals(emptyList<String>(), reopened.savedClipDao().getAll("u1").map { it.id })
        assertEquals(listOf("c"), reopened.savedClipDao().getAll("u2").map { it.id })
        reopened.close()
    }
}
