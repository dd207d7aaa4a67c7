package app.clipboard

import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.SessionStore
import app.clipboard3.WriteResult
import com.pritabex.app.data.clipboard.ContactClipboardApplyJournalEntry
import com.pritabex.app.data.clipboard.ContactClipboardApplyState
import com.pritabex.app.data.repository.ClipboardWriteVerifier
import journal.journalKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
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
     * Moves the journal entry to WriteStarted before touching the clipboard, so a crash mid-write
     * leaves a record that a write may have happened.
     */
    suspend fun run(value: CoroutineScope?): ContactClipboardApplyResult {
        // The revision check makes a concurrent change to the entry fail this run. maxOf keeps the
        // change time from going backwards if the clock is behind.
        val started =
            journal.advance(
                key = entry.journalKey(),
                expectedRevision = entry.revision,
                nextState = ContactClipboardApplyState.WriteStarted,
                changedAtUnixMs = maxOf(entry.updatedAtUnixMs, System.currentTimeMillis())
            ).committedEntry(ContactClipboardApplyState.WriteStarted)
                ?: return ContactClipboardApplyResult.Failure(
                    reason = "journal_unavailable",
                    readbackFailureAmbiguous = false
                )
        // Set by the write action; once set, the journal entry is not reset to Ready.
        var committedSuccessfully = false
        val writeResult =
            try {
                context.ensureActive()
                clipboardWriter.runIfIdentityCurrent(
                    expected = writeTarget,
                    action = {
                        context.ensureActive()
                        if (repository.foregroundDiagnostic(entry.sessionId) != null) {
                            // Returned before the flag is set, so the entry goes back to Ready.
                            return@runIfIdentityCurrent WriteResult.WRITE_NOT_STARTED
                        }
                        committedSuccessfully = true
                        repository.write(
                            sessionId = entry.sessionId,
                            payloadCiphertext = entry.payload
                        )
                    }
                )
            } catch (throwable: Throwable) {
                // Catches cancellation too. The entry is reset to Ready only if the write never
                // began, and the exception is always rethrown.
                if (!committedSuccessfully) {
                    journal.update(
                        key = entry.journalKey(),
                        expectedRevision = started.revision,
                        change = ContactClipboardEntryFilter(
                            maxOf(started.updatedAtUnixMs, System.currentTimeMillis()),
                            1
                        )
                    ).committedEntry(ContactClipboardApplyState.Ready)
                }
                throw throwable
            }
        // Covers the write being skipped, including when the identity check fails. If the reset to
        // Ready fails, the run reports journal_unavailable.
        if (!committedSuccessfully) {
            journal.update(
                key = entry.journalKey(),
                expectedRevision = started.revision,
                change = ContactClipboardEntryFilter(
                    maxOf(started.updatedAtUnixMs, System.currentTimeMillis()),
                    1
                )
            ).committedEntry(ContactClipboardApplyState.Ready)
                ?: return ContactClipboardApplyResult.Failure(
                    reason = "journal_unavailable",
                    readbackFailureAmbiguous = false
                )
        }
        // Readback outcome recorded with the Applied state: 2 for a proven write, 1 for an unknown outcome.
        val terminalResult =
            when (writeResult) {
                WriteResult.PROVEN -> 2
                WriteResult.OUTCOME_UNKNOWN -> 1
                // Failures reached after the write began leave the entry at WriteStarted.
                WriteResult.FOREGROUND_REQUIRED -> {
                    return ContactClipboardApplyResult.Failure(
                        reason = "foreground_required",
                        readbackFailureAmbiguous = false
                    )
                }

                WriteResult.WRITE_NOT_STARTED -> {
                    return ContactClipboardApplyResult.Failure(
                        reason = "write_not_started",
                        readbackFailureAmbiguous = true
                    )
                }

                WriteResult.VERIFICATION_MISMATCH -> {
                    return ContactClipboardApplyResult.Failure(
                        reason = "clipboard_readback_mismatch",
                        readbackFailureAmbiguous = false
                    )
                }

                WriteResult.SYSTEM_WRITE_EXCEPTION -> {
                    return ContactClipboardApplyResult.Failure(
                        reason = "apply_outcome_unknown",
                        readbackFailureAmbiguous = false
                    )
                }
            }
        // Any exception here is swallowed, since the clipboard may already be changed. A null
        // result is reported as MissingResult, which still carries the outcome.
        val terminallyAcknowledged = runCatching {
            journal.update(
                key = entry.journalKey(),
                expectedRevision = started.revision,
                change = ContactClipboardEntryChange(
                    terminalResult,
                    maxOf(started.updatedAtUnixMs, System.currentTimeMillis())
                )
            ).committedEntry(ContactClipboardApplyState.Applied)
        }.getOrNull()
        // Only the first completion is kept. An existing value is never overwritten.
        resultHolder.ref.compareAndSet(
            null,
            ContactClipboardCompletion(terminalResult, terminallyAcknowledged != null, false, false),
        )

        return if (terminallyAcknowledged == null) {
            ContactClipboardApplyResult.MissingResult(handoffOutcome = terminalResult)
        } else {
            AppliedJournalEntry(entry = terminallyAcknowledged)
        }
    }
}
