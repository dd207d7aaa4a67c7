/*
 * Answers true or false for a clipboard item, or null when the given identity is not the view
 * model's current owner. Selected items give true. Pending items without a key-unavailable result
 * count attempts per response id in the view model and give true from the third attempt;
 * everything else gives false.
 */
package app.ui.clipboard;

import app.clipboard3.ClipboardSessionIdentity;
import com.pritabex.app.data.model.ClipboardLatestResponse;
import com.pritabex.app.data.repository.ClipboardPollResult;

import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;

public final class ClipboardRetryCondition implements Function0 {
    public final ClipboardViewModel viewModel;
    public final ClipboardSessionIdentity recipientState;
    public final boolean isSelected;
    public final boolean isPending;
    public final ClipboardPollResult applyState;
    public final ClipboardLatestResponse response;

    public ClipboardRetryCondition(ClipboardViewModel viewModel, ClipboardSessionIdentity clipboardSessionIdentity, boolean isSelected, boolean isPending, ClipboardPollResult clipboardPollResult, ClipboardLatestResponse clipboardLatestResponse) {
        this.viewModel = viewModel;
        this.recipientState = clipboardSessionIdentity;
        this.isSelected = isSelected;
        this.isPending = isPending;
        this.applyState = clipboardPollResult;
        this.response = clipboardLatestResponse;
    }

    @Override
    public final Object invoke() {
        if (!viewModel.isCurrentOwner(recipientState)) {
            return null;
        }
        boolean z = true;
        if (!isSelected) {
            if (isPending && (applyState == null || !applyState.retryableKeyUnavailable)) {
                long id = response.getId();
                // A new item restarts the attempt counter
                if (id != viewModel.pollDelayMs) {
                    viewModel.pollDelayMs = id;
                    viewModel.retryCount = 0;
                }
                // The count is capped at 3, so a stuck item keeps returning true. For id 7 the
                // first call stores 7 and counts 1, returning false; the second counts 2; the
                // third and later calls stay at 3 and return true.
                viewModel.retryCount = RangesKt.coerceAtMost(viewModel.retryCount + 1, 3);
                if (viewModel.retryCount < 3) {
                    z = false;
                }
            } else {
                z = false;
            }
        }
        return z;
    }
}
