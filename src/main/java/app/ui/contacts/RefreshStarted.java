/*
 * A RefreshResult with no state that marks the start of a refresh, shared through INSTANCE. equals
 * accepts any RefreshStarted, so it agrees with the constant hashCode even if a second instance is
 * created.
 */
package app.ui.contacts;

public final class RefreshStarted implements RefreshResult {
   public static final RefreshStarted INSTANCE = new RefreshStarted();

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else {
         if (!(other instanceof RefreshStarted)) {
            return false;
         }

         return true;
      }
   }

   @Override
   public final int hashCode() {
      return -1361575506;
   }

   @Override
   public final String toString() {
      return "RefreshStarted";
   }
}
