/*
 * One comparator class whose kind, fixed at construction, picks which objects it casts and which
 * field it orders by. Objects of the wrong type for the kind throw ClassCastException.
 */
package app.clipboard;

import com.pritabex.app.data.clipboard.ContactClipboardHistoryRecord;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class OrderedComparator implements Comparator {
    public final int kind;

    public OrderedComparator(int i) {
        this.kind = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // Kind 0 sorts rules by ascending specificity.
                return ComparisonsKt.compareValues(((Rule) obj).specificity, ((Rule) obj2).specificity);
            case 1:
                // The arguments are swapped, so kind 1 puts records with the larger creation time
                // first, newest to oldest.
                return ComparisonsKt.compareValues(Long.valueOf(((ContactClipboardHistoryRecord) obj2).getCreatedAtUnixMs()), Long.valueOf(((ContactClipboardHistoryRecord) obj).getCreatedAtUnixMs()));
            case 2:
                return ComparisonsKt.compareValues(((io.sentry.android.replay.k) obj).b, ((io.sentry.android.replay.k) obj2).b);
            case 3:
                return ComparisonsKt.compareValues(((io.sentry.rrweb.b_2) obj).c, ((io.sentry.rrweb.b_2) obj2).c);
            // Every kind other than 0 to 3 behaves exactly like kind 3.
            default:
                return ComparisonsKt.compareValues(((io.sentry.rrweb.b_2) obj).c, ((io.sentry.rrweb.b_2) obj2).c);
        }
    }
}
