/*
 * Comparator that sorts newest first. Kind 0 orders offer responses by creation time, descending;
 * any other kind orders recent events by id, descending.
 */
package app.clipboard2;

import com.pritabex.app.data.model.ClipboardRecentEvent;
import com.pritabex.app.data.model.ContactClipboardOfferResponse;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class RecentEventComparator implements Comparator {
   public final int kind;

   public RecentEventComparator(int kind) {
      this.kind = kind;
   }

   @Override
   public final int compare(Object left, Object right) {
      switch(this.kind) {
         case 0:
            // Arguments are swapped to reverse the order: with left at 100 and right at 200, the
            // result is positive, so left sorts after right.
            return ComparisonsKt.compareValues(((ContactClipboardOfferResponse)right).getCreatedAtUnixMs(), ((ContactClipboardOfferResponse)left).getCreatedAtUnixMs());
         default:
            return ComparisonsKt.compareValues(((ClipboardRecentEvent)right).getId(), ((ClipboardRecentEvent)left).getId());
      }
   }
}
