/*
 * Carries two flags from a manual batch resume and compares by value, so two results with equal
 * flags are interchangeable.
 */
package com.pritabex.app.data.repository;

public final class ManualTransferBatchResumeResult {
    public final boolean batchesSucceeded;

    public final boolean allowSingleTransfers;

    public ManualTransferBatchResumeResult(boolean batchesSucceeded, boolean allowSingleTransfers) {
        this.batchesSucceeded = batchesSucceeded;
        this.allowSingleTransfers = allowSingleTransfers;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) return true;
        // instanceof also rejects null, so equals(null) returns false.
        if (!(object instanceof ManualTransferBatchResumeResult)) return false;
        ManualTransferBatchResumeResult result = (ManualTransferBatchResumeResult) object;
        return batchesSucceeded == result.batchesSucceeded && allowSingleTransfers == result.allowSingleTransfers;
    }

    @Override
    public final int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false. For (true, false) the hash is
        // 1231 * 31 + 1237 = 39398, and swapping the flags gives 1237 * 31 + 1231 = 39578, so
        // field order matters.
        int result = Boolean.hashCode(batchesSucceeded);
        result = 31 * result + Boolean.hashCode(allowSingleTransfers);
        return result;
    }

    @Override
    public final String toString() {
        return "ManualTransferBatchResumeResult(batchesSucceeded=" + batchesSucceeded + ", allowSingleTransfers=" + allowSingleTransfers + ")";
    }
}
