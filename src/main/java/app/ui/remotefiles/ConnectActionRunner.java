/*
 * Retries a failed browse from an ErrorState by resolving the state's action token through
 * findSession and restarting work with the session it yields. When the token no longer resolves,
 * nothing happens. The casts require the pair to hold a BrowseResult first and an
 * AuthSessionSnapshot second.
 */
package app.ui.remotefiles;

import app.clipboard3.AuthSessionSnapshot;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ConnectActionRunner implements Function0 {
   public final int id;
   public final RemoteBrowseViewModel viewModel;
   public final ErrorState state;

   public ConnectActionRunner(RemoteBrowseViewModel viewModel, ErrorState state, int id) {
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
            Pair pair = viewModel.findSession(token);
            if (pair != null) {
               // Id 0 always restarts from the roots, whatever kind of result the pair holds.
               viewModel.startBrowse((AuthSessionSnapshot)pair.component2());
            }

            return Unit.INSTANCE;
         }
         default: {
            RequestToken token = this.state.getActionToken();
            RemoteBrowseViewModel viewModel = this.viewModel;
            Pair pair = viewModel.findSession(token);
            if (pair != null) {
               BrowseResult result = (BrowseResult)pair.component1();
               AuthSessionSnapshot session = (AuthSessionSnapshot)pair.component2();
               // An error tied to a device reloads that device instead; an error with no device,
               // or any other result kind, restarts the whole browse.
               if (result instanceof ErrorState && ((ErrorState)result).getDevice() != null) {
                  viewModel.reloadCurrentDevice();
               } else {
                  viewModel.startBrowse(session);
               }
            }

            return Unit.INSTANCE;
         }
      }
   }
}
