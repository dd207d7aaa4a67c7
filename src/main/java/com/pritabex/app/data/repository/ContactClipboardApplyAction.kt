/*
 * Checks that the caller is still active and that the journal entry is Ready, then asks the
 * foreground check. A failed check returns a "foreground_required" failure without touching the
 * journal. A passed check hands the journal, token store, session, apply context and a
 * ClipboardWriteVerifier to ContactClipboardApplyCoroutine, shielded from the caller's
 * cancellation.
 */
package com.pritabex.app.data.repository

import android.content.ClipboardManager
import app.clipboard.ContactClipboardApplyResult
import app.clipboard.ContactClipboardApplyResult.Failure as ApplyFailure
import app.clipboard.ClipboardSnapshot
import app.clipboard.ReferenceHolder
import app.clipboard.SecureStoreProvider
import com.pritabex.app.data.clipboard.ContactClipboardApplyJournalEntry
import com.pritabex.app.data.clipboard.ContactClipboardApplyState
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity

/**
 * Applies a ready contact clipboard journal entry: answers with a failure when the
 * foreground check does not pass, otherwise runs [ContactClipboardApplyCoroutine] on
 * a separate context.
 */
class ContactClipboardApplyAction internal constructor(
    val elementRef: Ref.ObjectRef<ContactClipboardApplyJournalEntry>,
    val clipboardSnapshot: ClipboardSnapshot,
    val repository: ContactClipboardRepository,
    val session: DeviceIdentity,
    internal val foregroundCheck: SecureStoreProvider,
    val applyContext: ReferenceHolder,
    val clipboardManager: ClipboardManager,
) : suspend (CoroutineScope) -> ContactClipboardApplyResult {
    override suspend fun invoke(scope: CoroutineScope): ContactClipboardApplyResult {
        val element = elementRef.element
        val journal = repository.journal
        val prefs = repository.tokenStore
        // The verifier gets its own lambda over foregroundCheck, so it can run the foreground test
        // again at its own time rather than reuse the answer below.
        val callback = ClipboardWriteVerifier(clipboardManager, clipboardSnapshot, { foregroundCheck.invoke() as Boolean }, repository)
        // The caller's context is captured here, before withContext swaps it, so the apply
        // coroutine receives the caller's context rather than the NonCancellable one.
        val context = coroutineContext
        // A caller that is already cancelled gets a CancellationException here, before any state
        // check or clipboard work.
        context.ensureActive()
        // Any state other than Ready throws IllegalArgumentException, so only entries prepared
        // earlier are applied.
        require(element.state == ContactClipboardApplyState.Ready)
        // The result is cast to Boolean; any other value throws ClassCastException instead of
        // being treated as false.
        return if (!(foregroundCheck.invoke() as Boolean)) {
            ApplyFailure("foreground_required", false)
        } else {
            // Once started, the apply run is not interrupted by cancellation of the calling
            // coroutine.
            withContext(NonCancellable) {
                app.clipboard.ContactClipboardApplyCoroutine(journal, element, context, prefs, session, applyContext, callback).run(null)
            }
        }
    }
}
