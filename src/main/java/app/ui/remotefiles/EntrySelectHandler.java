/*
 * Receives fetch progress for one selected BrowseEntry. It hands that progress, together with the
 * request id and the view model, to a NotificationCopyTask built with id 2 and run through the
 * token store's runLocked. Each progress update builds a new task.
 */
package app.ui.remotefiles;

import app.clipboard2.NotificationCopyTask;
import com.pritabex.app.data.model.BrowseEntry;
import com.pritabex.app.data.repository.RemoteFetchProgress;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class EntrySelectHandler implements Function1 {
   public final RemoteBrowseViewModel viewModel;
   public final long requestId;
   public final BrowseEntry entry;

   public EntrySelectHandler(RemoteBrowseViewModel viewModel, long requestId, BrowseEntry entry) {
      this.viewModel = viewModel;
      this.requestId = requestId;
      this.entry = entry;
   }

   @Override
   public final Object invoke(Object progressArg) {
      // The argument must be a RemoteFetchProgress; anything else makes the cast throw
      // ClassCastException.
      RemoteFetchProgress progress = (RemoteFetchProgress)progressArg;
      RemoteBrowseViewModel viewModel = this.viewModel;
      viewModel.tokenStore.runLocked(new NotificationCopyTask(this.requestId, viewModel, this.entry, progress, 2));
      return Unit.INSTANCE;
   }
}
