/*
 * Immutable value of three feedback flags for a notification copy. equals, hashCode and toString
 * each cover all three flags in declaration order, so two instances are equal exactly when every
 * flag matches.
 */
package app.clipboard2;

public final class NotificationCopyFeedback {
   public final boolean clipboardWriteVerified;
   public final boolean showPlainFallbackNotice;
   public final boolean showAcknowledgementPending;

   public NotificationCopyFeedback(boolean clipboardWriteVerified, boolean showPlainFallbackNotice, boolean showAcknowledgementPending) {
      this.clipboardWriteVerified = clipboardWriteVerified;
      this.showPlainFallbackNotice = showPlainFallbackNotice;
      this.showAcknowledgementPending = showAcknowledgementPending;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof NotificationCopyFeedback)) {
         return false;
      } else {
         NotificationCopyFeedback feedback = (NotificationCopyFeedback)other;
         if (this.clipboardWriteVerified != feedback.clipboardWriteVerified) {
            return false;
         } else if (this.showPlainFallbackNotice != feedback.showPlainFallbackNotice) {
            return false;
         } else {
            return this.showAcknowledgementPending == feedback.showAcknowledgementPending;
         }
      }
   }

   @Override
   public final int hashCode() {
      // Each flag hashes to 1231 when true and 1237 when false, folded with 31 in declaration
      // order. With all three true: (1231*31+1231)*31+1231 = 1222383.
      int partial = (Boolean.hashCode(this.clipboardWriteVerified) * 31 + Boolean.hashCode(this.showPlainFallbackNotice)) * 31;
      return Boolean.hashCode(this.showAcknowledgementPending) + partial;
   }

   @Override
   public final String toString() {
      // All true and false gives NotificationCopyFeedback(clipboardWriteVerified=true,
      // showPlainFallbackNotice=false, showAcknowledgementPending=false).
      return new StringBuilder("NotificationCopyFeedback(clipboardWriteVerified=")
              .append(this.clipboardWriteVerified).append(", showPlainFallbackNotice=").append(this.showPlainFallbackNotice)
              .append(", showAcknowledgementPending=").append(this.showAcknowledgementPending).append(")").toString();
   }
}
