/*
 * Runs one clipboard apply attempt for a journal entry and moves that entry through journal
 * states, with each update checked against an expected revision. The entry is first advanced to
 * WriteStarted. The write then runs under a session identity check, and the verifier calls a gate
 * that records the commit. If the gate never passes, or the write throws, the entry is put back to
 * Ready at the WriteStarted revision. Write outcomes other than applied become Failure results,
 * while applied outcomes are recorded as Applied, offered to the shared result holder and
 * returned.
 */
package app.clipboard

import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.SessionStore
import app.clipboard3.WriteResult
import com.pritabex.app.data.clipboard.ContactClipboardApplyJournalEntry
import com.pritabex.app.data.clipboard.ContactClipboardApplyState
import com.pritabex.app.data.repository.ClipboardWriteVerifier
import com.pritabex.app.data.repository.journalKeyOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlin.coroutines.CoroutineContext

internal class ContactClipboardApplyCoroutine(
    private val journal: ContactClipboardApplyJournalRepository,
    private val entry: ContactClipboardApplyJournalEntry,
    private val context: CoroutineContext,
    private val clipboardWriter: SessionStore,
    private val writeTarget: ClipboardSessionIdentity,
    private val resultHolder: ReferenceHolder,
    private val repository: ClipboardWriteVerifier
) {
    /**
     * Returns Failure for journal or write problems, MissingResult when the write applied but
     * Applied could not be confirmed, and otherwise the Applied journal entry.
     */
    suspend fun run(value: CoroutineScope?): ContactClipboardApplyResult {
        // Needs the stored revision to still match the entry's revision. The updatedAt value never
        // goes backwards: with an entry stamped 1000 and a clock reading 900, it is written as
        // 1000.
        val started =
            journal.advance(
                operationId = journalKeyOf(entry),
                expectedRevision = entry.revision,
                state = ContactClipboardApplyState.WriteStarted,
                updatedAt = maxOf(entry.updatedAtUnixMs, System.currentTimeMillis())
            ).entryForState(ContactClipboardApplyState.WriteStarted)
                ?: return ContactClipboardApplyResult.Failure(
                    reason = "journal_unavailable",
                    readbackFailureAmbiguous = false
                )
        // Set by the write action; once set, the journal entry is not reset to Ready.
        var committedSuccessfully = false
        val writeResult =
            try {
                // A cancelled context throws here before any write starts, and the catch below
                // returns the entry to Ready.
                context.ensureActive()
                // The identity and the gate both read writeTarget, so a session change between the
                // outer check and the commit makes the gate return false.
                clipboardWriter.runIfIdentityCurrent(
                    identity = writeTarget,
                    action = {
                        context.ensureActive()
                        repository(
                            entry.applyAttemptId,
                            { clipboardWriter.isCurrentIdentity(writeTarget) },
                            {
                                // A false gate is returned before the flag is set, so the entry goes back to Ready.
                                if (!context.isActive || !clipboardWriter.isCurrentIdentity(writeTarget)) {
                                    false
                                } else {
                                    // Once this is set, neither the exception path nor the normal
                                    // path puts the entry back to Ready.
                                    committedSuccessfully = true
                                    true
                                }
                            }
                        )
                    }
                ) as WriteResult
            } catch (throwable: Throwable) {
                // The result of this reset is ignored, and the original throwable is rethrown in
                // every case.
                if (!committedSuccessfully) {
                    journal.update(
                        operationId = journalKeyOf(entry),
                        expectedRevision = started.revision,
                        transform = ContactClipboardEntryFilter(
                            maxOf(started.updatedAtUnixMs, System.currentTimeMillis()),
                            1
                        ) as (ContactClipboardApplyJournalEntry) -> ContactClipboardApplyJournalEntry
                    ).entryForState(ContactClipboardApplyState.Ready)
                }
                throw throwable
            }
        // When the journal does not confirm Ready, the caller gets journal_unavailable instead of
        // the write outcome.
        if (!committedSuccessfully) {
            journal.update(
                operationId = journalKeyOf(entry),
                expectedRevision = started.revision,
                transform = ContactClipboardEntryFilter(
                    maxOf(started.updatedAtUnixMs, System.currentTimeMillis()),
                    1
                ) as (ContactClipboardApplyJournalEntry) -> ContactClipboardApplyJournalEntry
            ).entryForState(ContactClipboardApplyState.Ready)
                ?: return ContactClipboardApplyResult.Failure(
                    reason = "journal_unavailable",
                    readbackFailureAmbiguous = false
                )
        }
        // Applied format recorded with the Applied state: 2 for a rich write, 1 for a plain one.
        val terminalResult =
            when (writeResult) {
                WriteResult.RichApplied -> 2
                WriteResult.PlainApplied -> 1
                // The failure branches below return after any Ready reset, so the entry is left in
                // whatever state the gate flag produced.
                WriteResult.ForegroundRequired -> {
                    return ContactClipboardApplyResult.Failure(
                        reason = "foreground_required",
                        readbackFailureAmbiguous = false
                    )
                }

                // The only failure marked as ambiguous.
                WriteResult.WriteNotStarted -> {
                    return ContactClipboardApplyResult.Failure(
                        reason = "write_not_started",
                        readbackFailureAmbiguous = true
                    )
                }

                WriteResult.ReadbackMismatch -> {
                    return ContactClipboardApplyResult.Failure(
                        reason = "clipboard_readback_mismatch",
                        readbackFailureAmbiguous = false
                    )
                }

                WriteResult.Unknown -> {
                    return ContactClipboardApplyResult.Failure(
                        reason = "apply_outcome_unknown",
                        readbackFailureAmbiguous = false
                    )
                }
            }
        // runCatching turns any exception from the Applied update into null, which is handled the
        // same way as an unconfirmed state.
        val terminallyAcknowledged = runCatching {
            journal.update(
                operationId = journalKeyOf(entry),
                expectedRevision = started.revision,
                transform = {
                    it.markApplied(
                        terminalResult,
                        maxOf(started.updatedAtUnixMs, System.currentTimeMillis())
                    )
                }
            ).entryForState(ContactClipboardApplyState.Applied)
        }.getOrNull()
        // Only the first completion is kept, because the reference is set only while it is still
        // null. The second argument is true only when Applied was confirmed.
        resultHolder.ref.compareAndSet(
            null,
            ContactClipboardCompletion(terminalResult, terminallyAcknowledged != null, false, false),
        )

        // MissingResult still reports the applied format code, so the caller knows the write went
        // through.
        return if (terminallyAcknowledged == null) {
            ContactClipboardApplyResult.MissingResult(handoffOutcome = terminalResult)
        } else {
            AppliedJournalEntry(entry = terminallyAcknowledged)
        }
    }
}
