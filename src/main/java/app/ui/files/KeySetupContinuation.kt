/*
 * Continuation for FilesViewModel.importSharedFile that holds the values it keeps across a
 * suspension. On resume it stores the result, sets the sign bit of resultFlags and calls
 * importSharedFile again with itself. The suppression lets the file extend the internal
 * ContinuationImpl.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.ui.files

import app.clipboard3.ClipboardSessionIdentity
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class KeySetupContinuation(
    viewModelOuter: FilesViewModel,
    continuation: ContinuationImpl,
) : ContinuationImpl(continuation) {
    var viewModel: FilesViewModel? = null
    var owner: ClipboardSessionIdentity? = null
    var started: Boolean = false
    var result: Result<Any?> = Result.success(null)
    var resultFlags: Int = 0
    val viewModel2: FilesViewModel = viewModelOuter

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Marks the continuation as resumed before re-entering the suspend function.
        this.resultFlags = this.resultFlags or Int.MIN_VALUE
        return FilesViewModel.importSharedFile(this.viewModel2, null, this)
    }
}
