/*
 * Runs actions bound to a FileListState's token against a RemoteBrowseViewModel. Id 0 cancels the
 * current load, and any other id goes back one level. Both read the token from the state and act
 * only while findSession still resolves it.
 */
package app.ui.remotefiles;

import app.clipboard3.AuthSessionSnapshot;

import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class DeviceListActionRunner implements Function0 {
   public final int id;
   public final RemoteBrowseViewModel viewModel;
   public final FileListState state;

   public DeviceListActionRunner(RemoteBrowseViewModel viewModel, FileListState state, int id) {
      this.id = id;
      this.viewModel = viewModel;
      this.state = state;
   }

   @Override
   public final Object invoke() {
      switch(this.id) {
         case 0: {
            RequestToken token = this.state.getActionToken();
            RemoteBrowseViewModel viewModel = this.viewModel;
            // PendingActionRunner with id 2 checks the token through findSession and cancels
            // loadJob; here it is run through the token store's runLocked.
            viewModel.tokenStore.runLocked(new PendingActionRunner(viewModel, token, 2));
            return Unit.INSTANCE;
         }
         default: {
            RequestToken token = this.state.getActionToken();
            RemoteBrowseViewModel viewModel = this.viewModel;
            Pair pair = viewModel.findSession(token);
            if (pair != null) {
               BrowseResult result = (BrowseResult)pair.component1();
               AuthSessionSnapshot session = (AuthSessionSnapshot)pair.component2();
               if (result instanceof FileListState) {
                  FileListState fileList = (FileListState)result;
                  List crumbs = fileList.getCrumbs();
                  // With no crumbs there is no level to pop, so back restarts the browse;
                  // otherwise navigateUp goes up one level.
                  if (crumbs.isEmpty()) {
                     viewModel.startBrowse(session);
                  } else {
                     viewModel.navigateUp();
                  }
               } else if (result instanceof ErrorState) {
                  // An ErrorState also restarts the browse; any other result kind, such as a
                  // DeviceListState, is left alone.
                  viewModel.startBrowse(session);
               }
            }

            return Unit.INSTANCE;
         }
      }
   }
}
