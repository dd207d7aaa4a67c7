/*
 * Runs a check that clears browse state only when a stored request id still equals the view
 * model's current id, so a stale check leaves newer state untouched.
 */
package app.ui.remotefiles;

import kotlinx.coroutines.flow.MutableStateFlow;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ExpiryCheckAction implements Function0 {
   public final int id;
   public final long expectedId;
   public final RemoteBrowseViewModel viewModel;

   public ExpiryCheckAction(long expectedId, RemoteBrowseViewModel viewModel, int id) {
      this.id = id;
      this.expectedId = expectedId;
      this.viewModel = viewModel;
   }

   @Override
   public final Object invoke() {
      switch(this.id) {
         case 0: {
            RemoteBrowseViewModel viewModel = this.viewModel;
            // Id 0 compares against errorRequestId and only turns the error flag off.
            if (this.expectedId == viewModel.errorRequestId) {
               MutableStateFlow errorSource = viewModel.errorSource;
               Boolean off = Boolean.FALSE;
               errorSource.setValue(off);
            }

            return Unit.INSTANCE;
         }
         default: {
            RemoteBrowseViewModel viewModel = this.viewModel;
            // Other ids compare against requestCounter, which BrowseResetAction bumps, so a check
            // taken at 3 is ignored once the counter reads 4. On a match, the loadJob reference is
            // cleared without cancelling the job.
            if (this.expectedId == viewModel.requestCounter) {
               viewModel.selectedDeviceSource.setValue(null);
               viewModel.pendingErrorSource.setValue(null);
               viewModel.loadJob = null;
            }

            return Unit.INSTANCE;
         }
      }
   }
}
