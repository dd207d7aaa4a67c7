/*
 * Identity marker for one browse action that holds its session, or null.
 */
package app.ui.remotefiles;

import app.clipboard3.AuthSessionSnapshot;

public final class RequestToken {
   public final AuthSessionSnapshot request;

   public RequestToken(AuthSessionSnapshot request) {
      this.request = request;
   }
}
