/*
 * Maps the current ClipboardUiState to a new one after a clipboard item is handled, setting the
 * latest response, the read cursor and the error text. Unless a reset was requested, it also
 * clears the view model's pollDelayMs and retryCount, the pair ClipboardRetryCondition uses to
 * count attempts per item.
 */
package app.ui.clipboard;

import com.pritabex.app.data.model.ClipboardLatestResponse;

import kotlin.jvm.functions.Function1;

public final class ClipboardResetAction implements Function1 {
    public final boolean resetRequested;
    public final ClipboardViewModel viewModel;
    public final ClipboardLatestResponse response;
    public final boolean hasError;
    public final boolean isRetry;

    public ClipboardResetAction(boolean z, ClipboardViewModel clipboardViewModel, ClipboardLatestResponse clipboardLatestResponse, boolean z2, boolean z3) {
        this.resetRequested = z;
        this.viewModel = clipboardViewModel;
        this.response = clipboardLatestResponse;
        this.hasError = z2;
        this.isRetry = z3;
    }

    @Override
    public final Object invoke(Object obj) {
        Long cursor;
        com.pritabex.app.ui.clipboard.ClipboardUiState updateState = (com.pritabex.app.ui.clipboard.ClipboardUiState) obj;
        if (!resetRequested) {
            viewModel.pollDelayMs = 0L;
            viewModel.retryCount = 0;
        }
        ClipboardLatestResponse nextResponse = hasError ? null : response;
        if (!hasError) {
            // The cursor advances only without a reset, or when an error is being skipped, and it
            // never moves backwards: lastCursor null with id 42 gives 42, while lastCursor 50 with
            // id 42 keeps 50. response must be non-null on these paths.
            if (resetRequested) {
                cursor = updateState.lastCursor;
            } else {
                Long lastCursor3 = updateState.lastCursor;
                Long lastCursor2;
                lastCursor2 = Math.max(lastCursor3 != null ? lastCursor3 : 0L, response.getId());
                cursor = lastCursor2;
            }

        } else {
            if (!isRetry) {
                cursor = updateState.lastCursor;
            } else {
                Long lastCursor = updateState.lastCursor;
                cursor = Math.max(lastCursor != null ? lastCursor : 0L, response.getId());
            }

        }

        // Mask -113 has only bits 4, 5 and 6 clear and 8191 has all bits set, so only the
        // response, cursor and error arguments replace fields; all others keep their current
        // values.
        return ClipboardUiState.copy$default(updateState, false, null, null, null, nextResponse, cursor, hasError && isRetry ? "An invalid clipboard item could not be opened and was skipped." : hasError ? "An invalid clipboard item could not be acknowledged; retrying." : updateState.error, false, null, false, false, false, null, false, false, null, null, false, false, false, null, null, null, false, null, null, null, null, null, null, null, null, false, null, false, false, null, null, false, false, null, null, null, null, false, -113, 8191);
    }
}
