/*
 * Starts a clipboard push in a new coroutine through the token store's runIfAuth with the expected
 * session, and adds the launched job to a list supplied by the caller.
 */
package com.pritabex.app.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.clipboard3.AuthSessionSnapshot
import kotlin.coroutines.CoroutineContext

class ContextualSuspendLambda(
    private val services: DeviceRepository,
    private val expectedSession: AuthSessionSnapshot,
    private val coroutineContext: CoroutineContext,
    private val jobs: ArrayList<Job>,
) {
    suspend operator fun invoke(): Any? = services.tokenStore.runIfAuth(expectedSession) {
        // launch returns at once, so invoke does not wait for push; the job is added to jobs and
        // also returned as the block's result.
        CoroutineScope(coroutineContext).launch { services.clipboard.push(null, coroutineContext, expectedSession) }.also(jobs::add)
    }
}
