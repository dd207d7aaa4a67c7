/*
 * Resets browsing state on a RemoteBrowseViewModel by writing its fields and state flows directly;
 * the id chooses a full reset or a filter-only reset. Both branches end by publishing an empty
 * DeviceListState to rootsSource, so observers see no devices.
 */
package app.ui.remotefiles;

import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.MutableStateFlow;
import paging.FilePagingHelper;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class BrowseResetAction implements Function0 {
   public final int id;
   public final RemoteBrowseViewModel viewModel;

   public BrowseResetAction(RemoteBrowseViewModel viewModel, int id) {
      this.id = id;
      this.viewModel = viewModel;
   }

   @Override
   public final Object invoke() {
      switch(this.id) {
         case 0: {
            RemoteBrowseViewModel viewModel = this.viewModel;
            viewModel.cancelPendingBrowse();
            // Bumping requestCounter turns any ExpiryCheckAction built with the older counter into
            // a no-op; for example, one created at 5 no longer matches once the counter is 6.
            viewModel.requestCounter = viewModel.requestCounter + 1L;
            Job loadJob = viewModel.loadJob;
            if (loadJob != null) {
               loadJob.cancel(null);
            }

            // The job is cancelled before its reference is dropped, so the running load is
            // cancelled while it can still be reached.
            viewModel.loadJob = null;
            viewModel.selectedDeviceSource.setValue(null);
            viewModel.pendingErrorSource.setValue(null);
            FilePagingHelper pagingHelper = viewModel.pagingHelper;
            MutableStateFlow pagingFlow = pagingHelper.flow;
            Boolean off = Boolean.FALSE;
            pagingFlow.setValue(off);
            pagingHelper.current = null;
            MutableStateFlow loadingSource = viewModel.loadingSource;
            loadingSource.setValue(off);
            viewModel.crumbs = CollectionsKt.emptyList();
            // A fresh token with no session becomes both currentFilter and the token of the
            // published list. Because the list is empty, PendingActionRunner then resolves this
            // token from the store's current auth state.
            RequestToken token = viewModel.currentFilter = new RequestToken(null);
            MutableStateFlow rootsSource = viewModel.rootsSource;
            DeviceListState emptyState = new DeviceListState(CollectionsKt.emptyList(), token);
            rootsSource.setValue(emptyState);
            return Unit.INSTANCE;
         }
         default: {
            RemoteBrowseViewModel viewModel = this.viewModel;
            // With currentFilter null, any later non-null token fails PendingActionRunner's
            // identity check and is reported as stale.
            viewModel.currentFilter = null;
            MutableStateFlow rootsSource = viewModel.rootsSource;
            DeviceListState emptyState = new DeviceListState(CollectionsKt.emptyList(), null);
            rootsSource.setValue(emptyState);
            return Unit.INSTANCE;
         }
      }
   }
}
