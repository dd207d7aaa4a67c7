/*
 * Fetches or creates the encryption key for one file and stores it in a shared reference, with
 * session checks before and after the key step.
 */
package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity
import kotlin.jvm.internal.Ref

class LoadPairLambda(
    private val ns: ShareLinkRepository,
    private val viewModel: ClipboardSessionIdentity,
    private val store: Ref.ObjectRef<Pair<*, *>?>,
    private val fileId: String
) : suspend () -> Unit {
    override suspend fun invoke() {
        ns.verifySession(viewModel)
        store.element = ns.e2eKeyStore.getOrCreateEncryptionKey(fileId)
        ns.verifySession(viewModel)
    }
}
