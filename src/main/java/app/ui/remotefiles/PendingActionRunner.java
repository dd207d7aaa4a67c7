/*
 * Resolves and acts on a RequestToken for a RemoteBrowseViewModel; the id chooses the job. Id 0
 * refreshes, id 1 looks up the browse result and session the token refers to, and other ids cancel
 * the current load. Ids 0 and 2 first call findSession and do nothing when it yields null. Id 1
 * returns the pair or null rather than Unit, so its caller must read the result.
 */
package app.ui.remotefiles;

import com.pritabex.app.data.repository.ApiResponseHelpers;

import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.MutableStateFlow;
import app.clipboard3.AuthSessionSnapshot;
import app.clipboard3.SessionStore;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PendingActionRunner implements Function0 {
   public final int id;
   public final RemoteBrowseViewModel viewModel;
   public final RequestToken action;

   /**
    * This constructor always builds the lookup mode, id 1.
    */
   public PendingActionRunner(RequestToken action, RemoteBrowseViewModel viewModel) {
      this.id = 1;
      this.action = action;
      this.viewModel = viewModel;
   }

   public PendingActionRunner(RemoteBrowseViewModel viewModel, RequestToken action, int id) {
      this.id = id;
      this.viewModel = viewModel;
      this.action = action;
   }

   @Override
   public final Object invoke() {
      switch(this.id) {
         case 0: {
            RequestToken action = this.action;
            RemoteBrowseViewModel viewModel = this.viewModel;
            Pair pair = viewModel.findSession(action);
            if (pair != null) {
               // Reloads what the token's state shows, as a refresh.
               viewModel.refresh(action);
            }

            return Unit.INSTANCE;
         }
         case 1: {
            // Resolves the action only while its token is still the current one
            RemoteBrowseViewModel viewModel = this.viewModel;
            RequestToken action = this.action;
            if (action != null) {
               RequestToken current = viewModel.currentFilter;
               SessionStore tokenStore = viewModel.tokenStore;
               MutableStateFlow rootsSource = viewModel.rootsSource;
               // Both checks use reference equality, so the token must be the very instance held
               // in currentFilter and in the published result. A fresh reset token passes these
               // checks until the next reset replaces it.
               if (action == current && action == ((BrowseResult)rootsSource.getValue()).getActionToken()) {
                  BrowseResult result = (BrowseResult)rootsSource.getValue();
                  AuthSessionSnapshot session = action.request;
                  if (session == null) {
                     // A token with no session is accepted only for an empty device list, as after
                     // a full reset, and then uses the store's current auth state. In any other
                     // case it returns null without a report.
                     if (!(result instanceof DeviceListState) || !((DeviceListState)result).getDevices().isEmpty()) {
                        return null;
                     }

                     session = tokenStore.getAuthState();
                  }

                  if (tokenStore.currentIfMatches(session) == null) {
                     ApiResponseHelpers.INSTANCE.reportBrowseIssue("remote_browse_action_stale");
                     return null;
                  }

                  return TuplesKt.to(result, session);
               }
            }

            // A non-null token that fails the identity checks is reported as stale; a null token
            // returns null without a report.
            if (action != null) {
               ApiResponseHelpers.INSTANCE.reportBrowseIssue("remote_browse_action_stale");
            }

            return null;
         }
         default: {
            RequestToken action = this.action;
            RemoteBrowseViewModel viewModel = this.viewModel;
            if (viewModel.findSession(action) != null) {
               Job loadJob = viewModel.loadJob;
               // The job is cancelled, but the field keeps its reference.
               if (loadJob != null) {
                  loadJob.cancel(null);
               }
            }

            return Unit.INSTANCE;
         }
      }
   }
}
