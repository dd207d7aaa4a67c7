/*
 * Comparator whose ordering is chosen by kind, and every ordering is ascending. Kind 0 orders
 * manifest items by index. Kinds 1 and 2 order outbox items by the number at the end of the file
 * record id. Other kinds order secure share imports by creation time.
 */
package com.pritabex.app.data.repository;

import com.pritabex.app.data.db.OutboxItem;
import com.pritabex.app.data.model.ManualTransferBatchManifestItem;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;
import kotlin.text.StringsKt;

public final class SortOrder implements Comparator {
    public final int kind;

    public SortOrder(int kind) {
        this.kind = kind;
    }

    public final int compare(Object a, Object b) {
        switch (this.kind) {
            case 0:
                return ComparisonsKt.compareValues(((ManualTransferBatchManifestItem) a).getIndex(), ((ManualTransferBatchManifestItem) b).getIndex());
            case 1:
                // The text after the id's last underscore, or the whole id if there is no
                // underscore, is parsed as an int. So "x_12" sorts after "x_3" because 12 > 3,
                // where a string comparison would put it first. A suffix that is not a number
                // throws NumberFormatException.
                int firstNumber = Integer.parseInt(StringsKt.substringAfterLast(((OutboxItem) a).getFileRecordId(), '_', ((OutboxItem) a).getFileRecordId()));
                int secondNumber = Integer.parseInt(StringsKt.substringAfterLast(((OutboxItem) b).getFileRecordId(), '_', ((OutboxItem) b).getFileRecordId()));
                Integer firstValue = Integer.valueOf(firstNumber);
                Integer secondValue = Integer.valueOf(secondNumber);
                return ComparisonsKt.compareValues(firstValue, secondValue);
            case 2:
                int leftNumber = Integer.parseInt(StringsKt.substringAfterLast(((OutboxItem) a).getFileRecordId(), '_', ((OutboxItem) a).getFileRecordId()));
                int rightNumber = Integer.parseInt(StringsKt.substringAfterLast(((OutboxItem) b).getFileRecordId(), '_', ((OutboxItem) b).getFileRecordId()));
                Integer leftValue = Integer.valueOf(leftNumber);
                Integer rightValue = Integer.valueOf(rightNumber);
                return ComparisonsKt.compareValues(leftValue, rightValue);
            default:
                // Creation times are compared as boxed longs, so earlier imports come first.
                return ComparisonsKt.compareValues(Long.valueOf(((SecureShareImportMetadata) a).getCreatedAtUnixMs()), Long.valueOf(((SecureShareImportMetadata) b).getCreatedAtUnixMs()));
        }
    }
}
