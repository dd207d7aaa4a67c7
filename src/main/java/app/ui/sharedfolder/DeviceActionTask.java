/*
 * Runs one of two view-model actions, picked by caseIndex, when invoked as a no-argument callback.
 * Case 0 starts a browse of the current selection, and every other index refreshes the view model
 * and hands it onComplete.
 */
package app.ui.sharedfolder;

import com.pritabex.app.data.model.RemoteDeviceInfo;

import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class DeviceActionTask implements Function0 {
    public final Function0 onComplete;
    public final BrowseViewModel viewModel;
    public final int caseIndex;

    public DeviceActionTask(final BrowseViewModel viewModel, final Function0 onComplete, final int caseIndex) {
        this.caseIndex = caseIndex;
        this.viewModel = viewModel;
        this.onComplete = onComplete;
    }

    @Override
    public final Object invoke() {
        switch (this.caseIndex) {
            case 0 -> {
                final BrowseViewModel viewModel = this.viewModel;
                // Pending work is cancelled first, and only then is the selection read that the
                // new browse will use.
                viewModel.cancelPending();
                final Pair<List<String>, RemoteDeviceInfo> pair = viewModel.currentSelection();
                final List<String> serials = pair.component1();
                final RemoteDeviceInfo device = pair.component2();
                // With nothing selected or no device, onComplete runs at once and nothing is
                // launched; on the launch path this method never calls onComplete itself.
                if (serials.isEmpty() || device == null) {
                    this.onComplete.invoke();
                    return Unit.INSTANCE;
                }
                final List<String> selectedSerials = CollectionsKt.j(serials);
                // The DeviceSyncLambda receives the same device and serial list that launchBrowse
                // gets.
                viewModel.launchBrowse(selectedSerials, device, true, new DeviceSyncLambda(viewModel, device, selectedSerials, null, 0));
                return Unit.INSTANCE;
            }
            // Case 1 and the default branch behave the same: refresh receives onComplete rather
            // than having it called here.
            case 1 -> {
                this.viewModel.refresh(this.onComplete);
                return Unit.INSTANCE;
            }
            default -> {
                this.viewModel.refresh(this.onComplete);
                return Unit.INSTANCE;
            }
        }
    }
}
