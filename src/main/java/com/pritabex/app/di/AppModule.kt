/*
 * Hilt bindings for the singleton graph: one OkHttp client, one Retrofit instance and the two API
 * interfaces built from it, the Room database with its migration chain, and DAOs taken from that
 * database. The database builder receives migrations for every step from version 1 to 17. The last
 * of these gets the user id from SessionStore through a lambda, so the id is looked up only when
 * the migration calls it, not when the database is built.
 */
package com.pritabex.app.di

import android.content.Context
import appmigrations.Migration1To2
import appmigrations.Migration2To3
import appmigrations.Migration3To4
import appmigrations.Migration4To5
import appmigrations.Migration5To6
import appmigrations.Migration6To7
import appmigrations.Migration7To8
import appmigrations.OffsetMigration
import com.pritabex.app.data.api.AuthInterceptor
import com.pritabex.app.data.api.ContactsApi
import com.pritabex.app.data.api.DynamicBaseUrlInterceptor
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.db.AppDatabase
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import androidx.room.Room
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import migration.AppMigration
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import app.clipboard3.SessionStore
import userscope.UserScopedMigration

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    /**
     * Each migration takes its start and end versions; Room chains them from the file's version up
     * to the current one.
     */
    private val MIGRATION_1_2 = Migration1To2(1, 2)
    private val MIGRATION_2_3 = Migration2To3(2, 3)
    private val MIGRATION_3_4 = Migration3To4(3, 4)
    private val MIGRATION_4_5 = Migration4To5(4, 5)
    private val MIGRATION_5_6 = Migration5To6(5, 6)
    private val MIGRATION_6_7 = Migration6To7(6, 7)
    private val MIGRATION_7_8 = Migration7To8(7, 8)
    /**
     * Versions 8 to 16 all use OffsetMigration with the from and to versions plus a third value;
     * unlike the earlier ones, these are internal and so visible across the module.
     */
    internal val MIGRATION_8_9: AppMigration = OffsetMigration(8, 9, 6)
    internal val MIGRATION_9_10: AppMigration = OffsetMigration(9, 10, 7)
    internal val MIGRATION_10_11: AppMigration = OffsetMigration(10, 11, 0)
    internal val MIGRATION_11_12: AppMigration = OffsetMigration(11, 12, 1)
    internal val MIGRATION_12_13: AppMigration = OffsetMigration(12, 13, 2)
    internal val MIGRATION_13_14: AppMigration = OffsetMigration(13, 14, 3)
    internal val MIGRATION_14_15: AppMigration = OffsetMigration(14, 15, 4)
    internal val MIGRATION_15_16: AppMigration = OffsetMigration(15, 16, 5)
    /**
     * This is a function rather than a value because it needs a user-id source, which
     * provideDatabase supplies as a lambda.
     */
    internal fun MIGRATION_16_17(currentUserId: () -> String?): AppMigration =
        UserScopedMigration(currentUserId)

    /**
     * The DAO providers have no scope, so Hilt calls them on each injection and asks the database
     * for the DAO every time.
     */
    @Provides
    fun provideShareLinkUploadIntentDao(db: AppDatabase) = db.shareLinkUploadIntentDao()

    @Provides
    fun provideSavedClipDao(db: AppDatabase) = db.savedClipDao()

    @Provides
    fun provideCachedFileDao(db: AppDatabase) = db.cachedFileDao()

    @Provides
    fun provideCachedDeviceDao(db: AppDatabase) = db.cachedDeviceDao()

    @Provides
    fun provideOutboxDao(db: AppDatabase) = db.outboxDao()

    @Provides
    fun provideContactsDao(db: AppDatabase) = db.contactsDao()

    /**
     * Redirects are off, so 3xx responses reach callers as they are; application interceptors run
     * in the order they were added, so the base-URL interceptor sees each request before the auth
     * one.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(
        dynamicBaseUrlInterceptor: DynamicBaseUrlInterceptor,
        authInterceptor: AuthInterceptor
    ): OkHttpClient =
        OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .addInterceptor(dynamicBaseUrlInterceptor)
            .addInterceptor(authInterceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

    /**
     * Retrofit.Builder needs a base URL in order to build; every request is resolved against it
     * and then passes through the client's interceptors.
     */
    @Provides
    @Singleton
    fun provideRetrofit(client: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl("https://placeholder.local/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    /**
     * Both API interfaces are created from the same Retrofit, so they share its client, base URL
     * and Gson converter.
     */
    @Provides
    @Singleton
    fun provideApi(retrofit: Retrofit): PritaBexApi =
        retrofit.create(PritaBexApi::class.java)

    @Provides
    @Singleton
    fun provideContactsApi(retrofit: Retrofit): ContactsApi =
        retrofit.create(ContactsApi::class.java)

    /**
     * Singleton, so one Room instance backs all DAOs; Room throws on open if a needed version step
     * is missing from this list.
     */
    @Provides
    @Singleton
    fun provideDatabase(
        @ApplicationContext context: Context,
        tokenStore: SessionStore
    ): AppDatabase =
        Room.databaseBuilder(
            context,
            AppDatabase::class.java,
            "pritabex.db"
        ).addMigrations(
            MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5,
            MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8,
            MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12,
            MIGRATION_12_13, MIGRATION_13_14, MIGRATION_14_15, MIGRATION_15_16,
            MIGRATION_16_17 { tokenStore.getUserId() }
        ).build()
}
