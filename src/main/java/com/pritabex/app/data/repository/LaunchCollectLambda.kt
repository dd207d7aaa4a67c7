/*
 * Builds a DeferredTask from the context, repository and target and hands it to the token store's
 * runIfAuth for the given session. The supplied scope is never used.
 */
package com.pritabex.app.data.repository

import app.clipboard3.AuthSessionSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext

class LaunchCollectLambda(
    private val owner: DeviceRepository,
    private val target: AuthSessionSnapshot,
    private val context: CoroutineContext,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        owner.tokenStore.runIfAuth(target, androidx.compose.foundation.lazy.DeferredTask(context, owner, target, 4))
    }
}
